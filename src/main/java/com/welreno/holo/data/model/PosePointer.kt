/*
 * Refers to a pose by id alone; equality and hashing both depend only on that id.
 */
package com.welreno.holo.data.model

import io.realm.RealmObject

open class PosePointer(var id: String? = ""): RealmObject() {
    override fun equals(other: Any?): Boolean {
        // Two null ids compare equal, which matches hashCode returning 0 for null.
        return this === other || other is PosePointer && if (id != null) id == other.id else other.id == null
    }

    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }
}
