/*
 * Runs a block only if more than 1000 ms of uptime have passed since the last run it allowed,
 * across all callers; skipped blocks are dropped, not queued.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

import android.os.SystemClock

object ThrottledRunner {

    private var lastRunTime = 0L

    fun runThrottled(block: () -> Unit) {
        if (SystemClock.uptimeMillis() - lastRunTime > 1000) {
            lastRunTime = SystemClock.uptimeMillis()
            block()
        }
    }
}
