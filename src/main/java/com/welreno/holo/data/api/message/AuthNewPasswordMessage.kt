package com.welreno.holo.data.api.message

import com.google.gson.annotations.SerializedName

/**
 * Body of the password-reset confirmation, sent as JSON key new_password.
 */
data class AuthNewPasswordMessage(
    @SerializedName("new_password")
    val newPassword: String
)
