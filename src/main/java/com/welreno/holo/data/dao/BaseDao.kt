/*
 * Supplies subclasses with the thread's default Realm and runs writes through transaction, which
 * the type-wide deleteAll also uses.
 */
package com.welreno.holo.data.dao

import io.realm.Realm
import io.realm.RealmObject

open class BaseDao<T: RealmObject>(protected val modelClass: Class<T>) {

    protected fun getRealm(): Realm {
        return Realm.getDefaultInstance()
    }

     fun deleteAll() {
        transaction {
            getRealm().delete(modelClass)
        }
    }

    fun <T> transaction(function: (Realm) -> T): T {
        val realm = getRealm()
        // If a transaction is already open, this call joins it and leaves commit or cancel to the
        // code that opened it, so a save inside another transaction is committed once, at the
        // outer end.
        val wasInTransaction = realm.isInTransaction
        if (!wasInTransaction) {
            realm.beginTransaction()
        }
        val result: T
        try {
            result = function(realm)
        } catch (e: Throwable) {
            if (!wasInTransaction) {
                realm.cancelTransaction()
            }
            throw e
        }
        if (!wasInTransaction) {
            realm.commitTransaction()
        }
        realm.close()
        return result
    }
}

fun RealmObject.getId(): String {
    return ""
}
