/*
 * Stores a character record in Realm, keyed by id, with the JSON field unique_name mapped to
 * uniqueName through Gson.
 */
package com.welreno.holo.data.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Character(
        @PrimaryKey
        var id: String? = "",
        var name: String? = "",
        @SerializedName("unique_name") var uniqueName: String? = ""
) : RealmObject()
