package com.elrerel.multiple.service.MultiService.skapps.util

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

object ThreadUtils {
    private val mainLooper: Looper = Looper.getMainLooper()

    private val mainHandler: Handler = Handler(mainLooper)

    private fun executor(): Executor {
        return AsyncTask.THREAD_POOL_EXECUTOR
    }

    fun executeBlock(con: () -> Unit) {
        executor().execute(InvokeRunnable(con))
    }

    fun executeRunnable(con: Runnable) {
        executor().execute(con)
    }

    /**
     * true starts a fresh thread for each call; false queues onto the shared AsyncTask pool, whose
     * threads are reused.
     */
    fun executeOn(newThread: Boolean, con: Runnable) {
        if (newThread) {
            Thread(con).start()
        } else {
            executeRunnable(con)
        }
    }
}
