/*
 * Checks what App sets up in each kind of process and which ads the home and launch screens
 * request. startProcess fakes the running-process entry for this pid under package plus a suffix,
 * then creates a fresh App through Instrumentation, which attaches it before onCreate. The
 * assertions show that suffix "" is the main process, ":x" a server process and ":p0" a clone
 * process. homeAdsAndLaunchRefresh follows a tap from home through the 3 s launch wait and back to
 * a restarted home, counting only ad requests made after its own start.
 */
package com.elrerel.multiple.service.MultiService.skapps

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Instrumentation
import android.os.Looper
import android.os.Process
import android.support.v4.view.ViewPager
import com.elrerel.multiple.service.MultiService.skapps.activity.HomeActivity
import com.elrerel.multiple.service.MultiService.skapps.activity.LaunchActivity
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.db.AppInfoDao
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.DragGridView
import com.welen.ads.AdLoader
import com.welen.virtual.client.core.VirtualCore
import com.welen.virtual.client.hook.proxies.am.HCallbackStub
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProcessesTest {

    /**
     * Wiping before each test clears lazy lists and stored rows left by an earlier test.
     */
    @Before
    fun setUp() = ProcessState.restart(wipe = true)

    /** Starts this app's process named package + [suffix] as Android does: attach, then onCreate. */
    private fun startProcess(suffix: String) {
        val am = App.instance.getSystemService(ActivityManager::class.java)
        // Registers a single running process with this test's pid, so a lookup of the own process
        // by pid finds package plus suffix.
        shadowOf(am).setProcesses(listOf(RunningAppProcessInfo(App.instance.packageName + suffix, Process.myPid(), null)))
        Instrumentation.newApplication(App::class.java, App.instance.baseContext).onCreate()
    }

    /** The main process scans the outside apps on a background thread. */
    @Test
    fun mainProcessScansOutsideAppsOffMainThread() {
        // Reading the list once makes sure its lazy delegate exists before it is fetched by
        // reflection.
        AppListManager.appsInstalledOutside
        val scan = AppListManager::class.java.getDeclaredField("appsInstalledOutside\$delegate")
                .apply { isAccessible = true }.get(null) as Lazy<*>
        // Holding the delegate's lock blocks any other thread that tries to fill it. If onCreate
        // filled it on this thread, the reentrant lock would let it through and the assertion
        // below would fail.
        synchronized(scan) {
            ProcessState.restart(wipe = true)
            startProcess("")
            assertFalse(scan.isInitialized())
        }
        // After the lock is released, the background fill gets up to about 100 × 10 ms = 1 s.
        repeat(100) { if (!scan.isInitialized()) Thread.sleep(10) }
        assertTrue(scan.isInitialized())
    }

    /** Server and clone processes get their parts, the main process neither. */
    @Test
    fun processKindsGetTheirInitializers() {
        val core = VirtualCore.get()
        // Process start can replace the default handler, so it is saved here and restored in
        // finally.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        try {
            startProcess("")
            // The main process leaves the default handler as it was.
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
            assertFalse(core.isOutsidePackageVisible("com.tencent.mm"))

            startProcess(":x")
            assertTrue(core.isServerProcess && core.isOutsidePackageVisible("com.tencent.mm"))
            assertSame(App.CrashReportHandler, core.crashHandler)
            val crash = IllegalStateException("boom")
            // Calling the installed handler directly checks that it logs the exact throwable under
            // the tag the assertion reads.
            core.crashHandler!!.handleUncaughtException(Thread.currentThread(), crash)
            assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { it.throwable === crash })

            val stub = HCallbackStub.getDefault()
            // Resetting the flag makes the next assertion show this start did the injection.
            stub.injected = false
            startProcess(":p0")
            assertTrue(core.isVAppProcess && stub.injected)
            val injections = stub.injections
            // Starting the same clone process again must not add injections.
            startProcess(":p0")
            assertEquals(injections, stub.injections)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    /** Home asks for banner and interstitial; a launch (after the 3 s ad wait) brings one more on restart. */
    @Test
    fun homeAdsAndLaunchRefresh() {
        val pkg = "pkg.a"
        val apk = ProcessState.installOnDevice(pkg).applicationInfo.publicSourceDir
        VirtualCore.get().installPackage(apk, 0)
        AppInfoDao.insertApp(AppItem().apply { packageName = pkg; name = "W"; apkPath = apk })
        PreferenceStore.putBoolean("is_new_user", false)
        PreferenceStore.putBoolean("show_action_guide", true)
        // Only requests made after this point are counted, so requests from process start do not
        // skew the list.
        val start = AdLoader.instance.requests.size
        fun asked() = AdLoader.instance.requests.drop(start)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        ProcessState.settle()
        assertEquals(listOf("banner", "interstitial"), asked())

        val grid = home.get().findViewById<ViewPager>(R.id.viewpager).findViewWithTag<DragGridView>(0)
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        val launch = synchronized(AppInfoDao) { // its install check waits until the screen is up
            Robolectric.buildActivity(LaunchActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup()
        }
        // Stopping home while the launch screen is up is where the native request shows up.
        home.pause().stop()
        ProcessState.settle()
        assertEquals("native", asked().last())
        val looper = shadowOf(Looper.getMainLooper())
        // At 2999 ms the launch wait has not ended, so no refresh is pending yet.
        looper.idleFor(Duration.ofMillis(2999))
        ProcessState.settle()
        assertFalse(AppListManager.pendingRefresh)
        // One more millisecond reaches 3000 ms, and the app is launched.
        looper.idleFor(Duration.ofMillis(1))
        ProcessState.settle()
        assertEquals(pkg, shadowOf(App.instance).nextStartedActivity.component!!.packageName)
        assertTrue(AppListManager.pendingRefresh && launch.get().isFinishing)

        home.restart().start().resume()
        // A resume with pendingRefresh set asks for one more interstitial and clears the flag.
        assertEquals(listOf("banner", "interstitial", "native", "interstitial"), asked())
        assertFalse(AppListManager.pendingRefresh)
        home.pause().stop().restart().start().resume()
        // A second restart without a pending refresh asks for nothing.
        assertEquals(4, asked().size)
    }
}
