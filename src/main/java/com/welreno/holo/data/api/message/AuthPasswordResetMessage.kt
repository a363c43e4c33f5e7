package com.welreno.holo.data.api.message

/**
 * Body of the password-reset request: the account's address under the JSON key email.
 */
data class AuthPasswordResetMessage(
    val email: String
)
