/*
 * Runs work off the calling thread: lambdas and Runnables go to AsyncTask's shared thread-pool
 * executor, and executeOn can instead start a new Thread.
 */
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

    fun executeBlock(block: () -> Unit) {
        // Executor.execute accepts only a Runnable, so the lambda is wrapped first.
        executor().execute(InvokeRunnable(block))
    }

    fun executeRunnable(runnable: Runnable) {
        executor().execute(runnable)
    }

    fun executeOn(newThread: Boolean, runnable: Runnable) {
        // true starts one unpooled thread for each call; false queues the Runnable on the shared
        // pool.
        if (newThread) {
            Thread(runnable).start()
        } else {
            executeRunnable(runnable)
        }
    }
}
