/*
 * Wraps Realm query results as LiveData and listens for changes only while observers are active.
 */
package com.welreno.holo.data.live

import android.arch.lifecycle.LiveData

import io.realm.RealmChangeListener
import io.realm.RealmModel
import io.realm.RealmResults

class LiveDataRealm<T : RealmModel>(private val results: RealmResults<T>) : LiveData<List<T>>() {

    private val listener = RealmChangeListener<RealmResults<T>> { results -> value = results }

    override fun onActive() {
        // A result that is already loaded is published at once rather than waiting for a change.
        if (results.isLoaded) value = results
        results.addChangeListener(listener)
    }

    override fun onInactive() {
        results.removeChangeListener(listener)
    }
}
