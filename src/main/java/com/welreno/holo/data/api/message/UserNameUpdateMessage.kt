/*
 * Wraps one username; unlike neighbouring messages it has no default.
 */
package com.welreno.holo.data.api.message

data class UserNameUpdateMessage(
    val username: String
)
