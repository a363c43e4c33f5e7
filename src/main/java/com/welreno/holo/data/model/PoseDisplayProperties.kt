/*
 * Groups a pose's display settings (background, image, top and bottom colours as ints, and an
 * optional embedded ImageSprite) into one Realm object read from JSON.
 */
package com.welreno.holo.data.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

open class PoseDisplayProperties(
        @SerializedName("background_image") var backgroundImage: String? = "",
        @SerializedName("bottom_color_int") var bottomColorInt: Int = 0,
        var image: String? = "",
        @SerializedName("image_sprite") var imageSprite: ImageSprite? = null,
        @SerializedName("top_color_int") var topColorInt: Int = 0): RealmObject() {}
