/*
 * Stores a collection in Realm, read from JSON through Gson, with non-null fields that default to
 * empty values and lists of PosePointer and PostEffectPointer links.
 */
package com.welreno.holo.data.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class HoloCollection(
    @PrimaryKey
    var id: String = "",
    @SerializedName("unique_int") var uniqueInt: Long = 0,
    @SerializedName("datetime_updated") var datetimeUpdated: String = "",
    var name: String = "",
    var poses: RealmList<PosePointer> = RealmList(),
    @SerializedName("post_effects") var postEffects: RealmList<PostEffectPointer> = RealmList(),
    @SerializedName("unique_name") var uniqueName: String = ""
) : RealmObject()
