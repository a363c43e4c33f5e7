/*
 * Treats the session user as a single Realm row: reads take the first User found, and saves upsert
 * by primary key inside BaseDao's transaction.
 */
package com.welreno.holo.data.dao

import com.welreno.holo.data.api.message.User
import com.welreno.holo.data.live.LiveDataSingleRealm

class UserDao() : BaseDao<User>(User::class.java){

    fun viewSessionUser(): LiveDataSingleRealm<User> {
        val user = getRealm().where(modelClass)
                .findFirst()
        return LiveDataSingleRealm(user)
    }

    fun saveSessionUser(user: User) {
            transaction {
                getRealm().copyToRealmOrUpdate(user)
            }
    }

}
