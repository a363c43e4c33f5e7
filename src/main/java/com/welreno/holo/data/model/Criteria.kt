/*
 * Holds two strings: an owner field and an owner id.
 */
package com.welreno.holo.data.model

data class Criteria(
    val ownerField: String,
    val ownerId: String
)
