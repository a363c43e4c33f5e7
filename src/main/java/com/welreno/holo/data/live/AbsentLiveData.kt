package com.welreno.holo.data.live

import android.arch.lifecycle.LiveData

/** A LiveData class that has `null` value.  */
class AbsentLiveData<T> : LiveData<T>() {

    init {
        // postValue rather than setValue, so construction works off the main thread; observers get
        // null once the main thread runs the posted update.
        postValue(null)
    }

    companion object {
        fun <T> create(): LiveData<T> {
            return AbsentLiveData()
        }
    }
}
