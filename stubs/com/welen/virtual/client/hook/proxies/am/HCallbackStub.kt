// Stand-in for the virtual engine's HCallbackStub (a host program not served by any registry):
// tracks whether the activity-thread callback hook is injected and how often it was.
package com.welen.virtual.client.hook.proxies.am

class HCallbackStub private constructor() {
    /** False until [inject]; set it back to false to make the environment bad. */
    @Volatile
    var injected = false

    @Volatile
    var injections = 0
        private set

    val isEnvBad: Boolean get() = !injected

    @Synchronized
    fun inject() {
        injected = true
        injections++
    }

    companion object {
        private val default = HCallbackStub()

        @JvmStatic
        fun getDefault(): HCallbackStub = default
    }
}
