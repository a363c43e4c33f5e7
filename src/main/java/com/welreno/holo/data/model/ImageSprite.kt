/*
 * Holds a sprite's frame count, size, motion deltas, speed and URLs as a Realm-stored object that
 * Gson can fill from snake_case JSON keys.
 */
package com.welreno.holo.data.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

/**
 * Every parameter has a default, so Kotlin also generates the no-argument constructor that Realm
 * needs.
 */
open class ImageSprite(
    var count: Int = 0,
    var height: Int = 0,
    var width: Int = 0,
    @SerializedName("rotate_delta") var rotateDelta: Float = 0f,
    @SerializedName("seek_delta") var seekDelta: Float = 0f,
    var speed: Int = 0,
    var size: Int = 0,
    var url: String? = "",
    @SerializedName("preview_url") var previewUrl: String? = "",
    @SerializedName("play_style") var playStyle: String? = ""
): RealmObject() {}
