/*
 * Adapts a Kotlin no-argument lambda to Runnable by invoking it from run.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

internal class InvokeRunnable(private val block: () -> Unit) : Runnable {
    override fun run() {
        block()
    }
}
