/*
 * Holds one executor each for disk, network and main-thread work; the injected constructor gives
 * disk and network one thread each, so tasks of one kind run one at a time in submission order.
 */
package com.welreno.holo.data

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor
import java.util.concurrent.Executors

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AppExecutors(val diskIO: Executor, val networkIO: Executor, val mainThread: Executor) {

    @Inject
    constructor() : this(Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(), MainThreadExecutor())

    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        // Posts instead of running inline, so the command runs later even when called on the main
        // thread.
        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }
}
