/*
 * Realm object that Gson can fill from JSON (three fields are mapped from snake_case keys), keyed
 * by id, holding pose and post-effect pointer lists instead of the full objects.
 */
package com.welreno.tango.player.model.browse

import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class HoloCollection(
        @PrimaryKey open var id: String = "",
        @SerializedName("unique_int") open var uniqueInt: Long = 0L,
        @SerializedName("datetime_updated") open var datetimeUpdated: String = "",
        open var name: String = "",
        open var poses: RealmList<PosePointer> = RealmList(),
        @SerializedName("post_effects") open var postEffects: RealmList<PostEffectPointer> = RealmList(),
        @SerializedName("unique_name") open var uniqueName: String = ""
): RealmObject()
