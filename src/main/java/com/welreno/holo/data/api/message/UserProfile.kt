/*
 * Stores a user's name and image as a Realm object nested in User, mapping snake_case JSON keys.
 */
package com.welreno.holo.data.api.message

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class UserProfile(
    @SerializedName("first_name")
    var firstName: String = "",
    var image: String = "",
    @SerializedName("image_is_external")
    var imageIsExternal: Boolean = false,
    @SerializedName("last_name")
    var lastName: String = ""
): RealmObject()
