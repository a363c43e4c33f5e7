/*
 * Abstract base holding a GenericDao for one RealmObject type, plus a log tag, first-page number
 * and private syncing flag.
 */
package com.welreno.holo.data.sync

import com.welreno.holo.data.dao.GenericDao

import io.realm.RealmObject

abstract class SimpleSync<MODEL : RealmObject>(
        private val dao: GenericDao<MODEL>
) {

    protected val TAG = SimpleSync::class.simpleName
    protected val INITIAL_PAGE = 1


    private var syncing = false
}
