/*
 * Realm record of a promo's top and bottom colour ints, read from snake_case JSON keys.
 */
package com.welreno.holo.data.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class PromoColorTheme(@SerializedName("bottom_color_int") var bottomColorInt: Int = 0,
                           @SerializedName("top_color_int") var topColorInt: Int = 0) : RealmObject()
