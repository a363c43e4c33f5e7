package com.welreno.holo.data.api.message

import com.google.gson.annotations.SerializedName

/**
 * Body of the connector-token request: a social network's access token exchanged for a service
 * token, with the device identity; type names the network (e.g. facebook).
 */
data class AuthSocialMessage(
    @SerializedName("access_token")
    val accessToken: String,
    val identity: String,
    val scope: String? = null,
    val type: String
)
