// Stand-in for the virtual engine's CrashHandler (a host program not served by any registry):
// receives uncaught exceptions of the engine's processes.
package com.welen.virtual.client.core

interface CrashHandler {
    fun handleUncaughtException(t: Thread?, e: Throwable?)
}
