package com.elrerel.multiple.service.MultiService.skapps

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.db.AppDatabaseHelper
import com.elrerel.multiple.service.MultiService.skapps.db.AppInfoDao
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.elrerel.multiple.service.MultiService.skapps.util.ThrottledRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Robolectric keeps one class loader for all tests, so the app's process-wide state (the lazy
 * lists, the cached preferences and database) would leak from test to test. [restart] puts it
 * back as a new process has it, reusing the app's own initializers.
 */
object ProcessState {

    private val lazies = listOf(
            AppListManager::class.java to listOf("appItems", "whiteList", "appsInstalledOutside"),
            AppInfoDao::class.java to listOf("db"),
            AppDatabaseHelper::class.java to listOf("Companion\$instance"))

    /** A new process: the stored database and preferences stay unless [wipe]. */
    fun restart(wipe: Boolean = false) {
        val uninitialized = Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null)
        for ((owner, names) in lazies) {
            if (!wipe && owner != AppListManager::class.java) continue
            for (name in names) {
                val delegate = field(owner, name.substringAfter('$') + "\$delegate").get(null)
                val initializer = field(Class.forName("${owner.name}\$$name\$2"), "INSTANCE").get(null)
                synchronized(delegate) {
                    field(delegate.javaClass, "initializer").set(delegate, initializer)
                    field(delegate.javaClass, "_value").set(delegate, uninitialized)
                }
            }
        }
        (field(PreferenceStore::class.java, "prefsCache").get(null) as HashMap<*, *>).clear()
        field(ThrottledRunner::class.java, "lastRunTime").set(null, 0L)
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    /** Puts a launchable app on the device, as a user would have it installed. */
    fun installOnDevice(packageName: String, label: String = packageName, versionCode: Int = 1): PackageInfo {
        val info = PackageInfo()
        info.packageName = packageName
        info.versionCode = versionCode
        info.versionName = "$versionCode.0"
        info.applicationInfo = ApplicationInfo().also {
            it.packageName = packageName
            it.name = label
            it.nonLocalizedLabel = label
            it.sourceDir = "/data/app/$packageName.apk"
            it.publicSourceDir = it.sourceDir
        }
        val pm = shadowOf(App.instance.packageManager)
        pm.installPackage(info)
        val activity = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return info
    }

    /** Runs the main looper until background work posted to it settles. */
    fun settle(rounds: Int = 20) {
        repeat(rounds) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }
}
