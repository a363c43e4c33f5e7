package com.welreno.holo.data.api.message

/**
 * Body of the guest-token request: the device identity under the JSON key identity.
 */
data class AuthAnonymousMessage(
    val identity: String
)
