// Stand-in for the virtual engine's VActivityManager (a host program not served by any
// registry): starts apps on this device and keeps the running (package, user) set in memory.
package com.welen.virtual.client.ipc

import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import com.welen.virtual.client.core.VirtualCore
import java.util.concurrent.ConcurrentHashMap

class VActivityManager private constructor() {
    private val running = ConcurrentHashMap.newKeySet<Pair<String, Int>>()

    @Volatile
    private var whiteList: Set<String> = emptySet()

    /** Snapshot of the running (package, user) pairs. */
    val runningApps: Set<Pair<String, Int>> get() = HashSet(running)

    /** Starts the app; on success reports "activity.resume", otherwise "application.create.error". */
    fun startActivity(intent: Intent, userId: Int) {
        val core = VirtualCore.get()
        val pkg = VirtualCore.packageOf(intent) ?: return
        try {
            core.context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "cannot start $pkg", e)
            core.context.sendBroadcast(Intent("application.create.error").putExtra("package_name", pkg))
            return
        }
        running.add(pkg to userId)
        core.uiCallback(pkg)?.onAppOpened(pkg, userId)
        core.context.sendBroadcast(Intent("activity.resume").putExtra("package_name", pkg))
    }

    /** Marks the app's process running; one entry per (package, user), so [processName] is not kept. */
    fun initProcess(packageName: String, processName: String, userId: Int) {
        running.add(packageName to userId)
        VirtualCore.get().context.sendBroadcast(Intent("application.create").putExtra("package_name", packageName))
    }

    fun isAppRunning(pkg: String, userId: Int): Boolean = (pkg to userId) in running

    fun setProcessWhiteList(list: List<String>) {
        whiteList = HashSet(list)
    }

    fun killAllApps() {
        running.removeIf { it.first !in whiteList }
    }

    internal fun clear() {
        running.clear()
        whiteList = emptySet()
    }

    companion object {
        private const val TAG = "VActivityManager"
        private val instance = VActivityManager()

        @JvmStatic
        fun get(): VActivityManager = instance
    }
}
