// Stand-in for the virtual engine's VirtualCore (a host program not served by any registry):
// keeps installed packages with their users, visible outside packages and UI callbacks in
// memory; the process kind is read from the process name at startup.
package com.welen.virtual.client.core

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Process
import com.welen.virtual.client.ipc.VActivityManager
import com.welen.virtual.os.VUserManager
import com.welen.virtual.remote.InstallResult
import java.util.concurrent.ConcurrentHashMap

class VirtualCore private constructor() {

    abstract class VirtualInitializer {
        open fun onMainProcess() {}
        open fun onVirtualProcess() {}
        open fun onServerProcess() {}
    }

    interface UiCallback {
        fun onAppOpened(packageName: String, userId: Int)
    }

    internal lateinit var context: Context
        private set
    private var hostPackage = ""
    private var processName = ""
    private val installed = ConcurrentHashMap<String, MutableSet<Int>>()
    private val visibleOutside = ConcurrentHashMap.newKeySet<String>()
    private val uiCallbacks = ConcurrentHashMap<String, UiCallback>()
    var crashHandler: CrashHandler? = null
        private set

    val isMainProcess: Boolean get() = processName.isNotEmpty() && processName == hostPackage
    val isServerProcess: Boolean get() = processName.isNotEmpty() && processName == "$hostPackage:x"
    val isVAppProcess: Boolean
        get() = processName.startsWith("$hostPackage:p") &&
            processName.substring(hostPackage.length + 2).let { n -> n.isNotEmpty() && n.all(Char::isDigit) }

    /** Starts the engine for this process with fresh in-memory state. */
    fun startup(context: Context) {
        this.context = context.applicationContext ?: context
        hostPackage = context.packageName
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val pid = Process.myPid()
        processName = am?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
            ?: Application.getProcessName() ?: ""
        crashHandler = null
        installed.clear()
        visibleOutside.clear()
        uiCallbacks.clear()
        VActivityManager.get().clear()
        VUserManager.get().clear()
    }

    /** Keeps [handler] and routes this process's uncaught exceptions to it before the previous handler. */
    fun setCrashHandler(handler: CrashHandler) {
        crashHandler = handler
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            handler.handleUncaughtException(t, e)
            previous?.uncaughtException(t, e)
        }
    }

    fun initialize(initializer: VirtualInitializer) {
        when {
            isMainProcess -> initializer.onMainProcess()
            isServerProcess -> initializer.onServerProcess()
            isVAppProcess -> initializer.onVirtualProcess()
        }
    }

    fun addVisibleOutsidePackage(pkg: String) {
        visibleOutside.add(pkg)
    }

    fun isOutsidePackageVisible(pkg: String): Boolean = pkg in visibleOutside

    /** Installs the apk's package for user 0; [flags] are not interpreted. */
    fun installPackage(apkPath: String, flags: Int): InstallResult {
        val pm = context.packageManager
        val pkg = runCatching { pm.getPackageArchiveInfo(apkPath, 0)?.packageName }.getOrNull()
            ?: pm.getInstalledPackages(0).firstOrNull {
                val ai = it.applicationInfo
                ai != null && (ai.publicSourceDir == apkPath || ai.sourceDir == apkPath)
            }?.packageName
            ?: return InstallResult(false, null, "no package found at $apkPath")
        installed.getOrPut(pkg) { ConcurrentHashMap.newKeySet() }.add(0)
        return InstallResult(true, pkg, null)
    }

    fun isAppInstalled(pkg: String): Boolean = installed[pkg]?.isNotEmpty() == true

    fun installPackageAsUser(userId: Int, pkg: String): Boolean {
        val users = installed[pkg] ?: return false
        users.add(userId)
        return true
    }

    /** Removes one user; the package goes away with its last user. */
    fun uninstallPackageAsUser(pkg: String, userId: Int): Boolean {
        val users = installed[pkg] ?: return false
        if (!users.remove(userId)) return false
        if (users.isEmpty()) uninstallPackage(pkg)
        return true
    }

    fun uninstallPackage(pkg: String): Boolean {
        uiCallbacks.remove(pkg)
        return installed.remove(pkg) != null
    }

    /** The device's launcher intent for [pkg], or null when not installed for [userId] or not launchable. */
    fun getLaunchIntent(pkg: String, userId: Int): Intent? {
        if (installed[pkg]?.contains(userId) != true) return null
        val pm = context.packageManager
        pm.getLaunchIntentForPackage(pkg)?.let { return it }
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
        val info = pm.queryIntentActivities(main, 0).firstOrNull()?.activityInfo ?: return null
        return main.setClassName(info.packageName, info.name)
    }

    fun setUiCallback(intent: Intent, callback: UiCallback?) {
        val pkg = packageOf(intent) ?: return
        if (callback == null) uiCallbacks.remove(pkg) else uiCallbacks[pkg] = callback
    }

    internal fun uiCallback(pkg: String): UiCallback? = uiCallbacks[pkg]

    /** User 0 runs under the package name; clones under "<pkg>:u<userId>". */
    fun getLaunchProcessName(pkg: String, userId: Int): String =
        if (userId == 0) pkg else "$pkg:u$userId"

    companion object {
        private val instance = VirtualCore()

        @JvmStatic
        fun get(): VirtualCore = instance

        internal fun packageOf(intent: Intent): String? = intent.`package` ?: intent.component?.packageName
    }
}
