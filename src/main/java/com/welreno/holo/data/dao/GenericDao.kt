/*
 * Adds id-keyed reads, upserts and deletes on top of BaseDao for models with a string id field.
 * Reads wrap Realm query results in LiveDataRealm or LiveDataSingleRealm, and writes run inside
 * transaction.
 */
package com.welreno.holo.data.dao

import android.arch.lifecycle.MutableLiveData
import com.welreno.holo.data.live.LiveDataRealm
import com.welreno.holo.data.live.LiveDataSingleRealm
import io.realm.RealmObject

open class GenericDao<T : RealmObject>(modelClass: Class<T>) : BaseDao<T>(modelClass) {

    val ID_FIELD = "id"

    /**
     * findFirst returns null when no row has this id, so the wrapper can receive null.
     */
    fun view(id: String): LiveDataSingleRealm<T> {
        val model = getRealm().where(modelClass)
                .equalTo(ID_FIELD, id)
                .findFirst()
        return LiveDataSingleRealm(model)
    }

    fun listAll(): LiveDataRealm<T> {
        val results = getRealm().where(modelClass)
                .findAll()
        return LiveDataRealm(results)
    }

    /**
     * copyToRealmOrUpdate inserts the model, or overwrites the stored row that has the same
     * primary key.
     */
    fun save(model: T) {
        transaction {
            getRealm().copyToRealmOrUpdate(model)
        }
    }

    fun saveAll(toSaveList: List<T>) {
        if (toSaveList.isNotEmpty()) {
            transaction {
                getRealm().copyToRealmOrUpdate(toSaveList)
            }
        }
    }

    fun deleteAll(toRemoveList: List<T>) {
        if (toRemoveList.isNotEmpty()) {
            transaction {
                toRemoveList.forEach {
                    getRealm().where(modelClass)
                            .equalTo(ID_FIELD, it.getId())
                            .findFirst()!!.deleteFromRealm()
                }
            }
        }
    }

    /**
     * If the id is missing, the !! throws. BaseDao then cancels the transaction and rethrows, and
     * the catch here reports false. Success reports true.
     */
    fun deleteById(id: String): MutableLiveData<Boolean> {
        val mutableLiveData = MutableLiveData<Boolean>()
        try {
            transaction {
                getRealm().where(modelClass)
                        .equalTo(ID_FIELD, id)
                        .findFirst()!!.deleteFromRealm()
            }
            mutableLiveData.value = true
        } catch (e: Exception) {
            mutableLiveData.value = false
        }
        return mutableLiveData
    }
}
