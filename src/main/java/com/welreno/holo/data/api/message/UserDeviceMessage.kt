/*
 * Wraps a notification token, serialized under the key notification_token.
 */
package com.welreno.holo.data.api.message

import com.google.gson.annotations.SerializedName

data class UserDeviceMessage(
    @SerializedName("notification_token")
    val notificationToken: String = ""
)
