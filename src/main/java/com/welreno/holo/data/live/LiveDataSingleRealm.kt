/*
 * Publishes a single Realm object, which may be null, as LiveData and updates it through a change
 * listener while observers are active.
 */
package com.welreno.holo.data.live

import android.arch.lifecycle.LiveData

import io.realm.RealmChangeListener
import io.realm.RealmObject

class LiveDataSingleRealm<T : RealmObject>(private val result: T?) : LiveData<T>() {

    private val listener = RealmChangeListener( { results: T -> value = results })

    override fun onActive() {
        // A null object never gets a value set.
        if (result?.isLoaded == true) value = result
        result?.addChangeListener(listener)
    }

    override fun onInactive() {
        result?.removeChangeListener(listener)
    }
}
