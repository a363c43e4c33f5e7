/*
 * Realm tag keyed by a nullable id, with local and name strings and a unique name read from the
 * unique_name JSON key.
 */
package com.welreno.holo.data.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Tag(@PrimaryKey
               var id: String? = "",
               var local: String? = "",
               var name: String? = "",
               @SerializedName("unique_name")
               var uniqueName: String? = ""): RealmObject()
