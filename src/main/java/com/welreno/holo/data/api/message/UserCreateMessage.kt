/*
 * Pairs an email and password, both empty by default.
 */
package com.welreno.holo.data.api.message

data class UserCreateMessage (
    val email: String = "",
    val password: String = ""
)
