/*
 * Defines a filter record that is stored in Realm and read from JSON through Gson, along with
 * string constants for two of its field names and five action values.
 */
package com.welreno.holo.data.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import kotlin.jvm.JvmField

open class Filter(
        @PrimaryKey
        var id: String? = "",
        var action: String? = "",
        @SerializedName("color_int") var colour: Int = 0,
        @SerializedName("color_selected_int") var colourSelected: Int = 0,
        var name: String? = "",
        var order: Int = 0,
        @SerializedName("tag") var tagId: String? = "",
        @SerializedName("unique_name") var uniqueName: String? = ""
) : RealmObject() {
        /**
         * JvmField makes each constant a plain static field for Java callers.
         */
        companion object {
                /**
                 * Matches the Kotlin property name action, which Realm uses as the field name.
                 */
                @JvmField var ACTION_FIELD: String = "action"
                @JvmField var ORDER_FIELD: String = "order"
                @JvmField val ACTION_TAG: String = "tag"
                @JvmField val ACTION_POPULAR: String = "popular"
                @JvmField val ACTION_FEATURE: String = "feature"
                @JvmField val ACTION_SEARCH: String = "search"
                @JvmField val ACTION_DOWNLOADED: String = "download"
        }
}
