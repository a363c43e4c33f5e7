/*
 * Describes a user that Gson fills from JSON and Realm stores, keyed by id, with a nested
 * UserProfile.
 */
package com.welreno.holo.data.api.message

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Each Date default is the construction time, so timestamps absent from JSON read as now.
 */
open class User(
    @SerializedName("datetime_created")
    var created: Date = Date(),
    @SerializedName("datetime_updated")
    var updated: Date = Date(),
    var email: String = "",
    @PrimaryKey
    var id: String = "",
    @SerializedName("is_anonymous")
    var isAnonymous: Boolean = false,
    @SerializedName("is_active")
    var isActive: Boolean = false,
    var profile: UserProfile = UserProfile(),
    var type: String = "",
    var username: String = "",
    var group: String = "",
    @SerializedName("username_last_updated")
    var usernameUpdated: Date = Date()
): RealmObject()
