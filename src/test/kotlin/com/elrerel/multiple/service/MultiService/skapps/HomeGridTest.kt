/*
 * Drives HomeActivity and LaunchActivity under Robolectric to check the clone grid, the add
 * dialog, launching, and the stored-row rules of AppInfoDao and AppListManager. Each test starts
 * from a wiped process state. It puts packages on the device with ProcessState.installOnDevice,
 * inserts database rows with row, and builds the home screen with home, which marks the user as
 * already guided and lets posted work settle. Views are reached through pager, grid and cell,
 * where a page's DragGridView is found by its page index used as a tag. Background results are
 * awaited with until, which polls a condition while pumping the main looper.
 */
package com.elrerel.multiple.service.MultiService.skapps

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Rect
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import com.elrerel.multiple.service.MultiService.skapps.activity.HomeActivity
import com.elrerel.multiple.service.MultiService.skapps.activity.LaunchActivity
import com.elrerel.multiple.service.MultiService.skapps.adapter.AppGridHolder
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.db.AppInfoDao
import com.elrerel.multiple.service.MultiService.skapps.dialog.AddAppDialog
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem
import com.elrerel.multiple.service.MultiService.skapps.util.Md5Hasher
import com.elrerel.multiple.service.MultiService.skapps.util.PathManager
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.elrerel.multiple.service.MultiService.skapps.util.ShortcutHelper
import com.elrerel.multiple.service.MultiService.skapps.view.CustomImageView
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.DragGridView
import com.elrerel.multiple.service.MultiService.skapps.view.indicator.IndicatorView
import com.welen.virtual.client.core.VirtualCore
import com.welen.virtual.client.ipc.VActivityManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class HomeGridTest {

    @Before
    fun setUp() {
        // Wiping resets the database and preferences as well as the lazy lists, so rows and flags
        // from one test never reach the next.
        ProcessState.restart(wipe = true)
        // The add flow caches icons under this directory, and addDialogClonesCheckedApps checks
        // for the cached file there, so the directory must exist first.
        File(PathManager.tmpDir).mkdirs()
    }

    /**
     * The stored name is "N" plus the package, so label assertions can tell a stored name from a
     * device label such as "Foo". The apk path uses the same form as the sourceDir that
     * installOnDevice gives the device. The lambda runs last, so it can override any default
     * before the insert, and insertApp's result is what daoGapVersionAndAllApps compares as row
     * ids.
     */
    private fun row(pkg: String, pos: Int, clone: Int = 0, f: AppItem.() -> Unit = {}) = AppInfoDao.insertApp(AppItem().apply {
        packageName = pkg; name = "N$pkg"; apkPath = "/data/app/$pkg.apk"; position = pos; cloneCount = clone; f()
    })

    /**
     * daoGapVersionAndAllApps shows this comes back sorted by position ascending.
     */
    private fun apps() = AppInfoDao.getAllApps().map { it as AppItem }

    private fun home(intent: Intent? = null): HomeActivity {
        // With is_new_user false, the first-run guide is not started (guidesOnFirstRun shows it
        // opening when this is unset), and show_action_guide true keeps the action-guide popup
        // from appearing over the grid.
        PreferenceStore.putBoolean("is_new_user", false)
        PreferenceStore.putBoolean("show_action_guide", true)
        // settle(3) pumps the looper three times, so work posted during create can reach the grid
        // before any cell is read.
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { ProcessState.settle(3) }
    }

    private fun pager(a: HomeActivity) = a.findViewById<ViewPager>(R.id.viewpager)
    /**
     * The tag is compared with equals, so a boxed Int page index matches the tag each page's grid
     * carries.
     */
    private fun grid(a: HomeActivity, page: Int = 0) = pager(a).findViewWithTag<DragGridView>(page)
    /**
     * i is the child position within that page (0..11), not the overall position; position 13 is
     * reached as cell 1 of page 1.
     */
    private fun cell(a: HomeActivity, i: Int, page: Int = 0) = grid(a, page).getChildAt(i).tag as AppGridHolder
    /**
     * The private desc field is read by reflection. It stays null for clone 0 and holds "clone 1"
     * for the row with cloneCount 1.
     */
    private fun desc(h: AppGridHolder) = CustomImageView::class.java.getDeclaredField("desc").apply { isAccessible = true }.get(h.icon)
    /**
     * performItemClick goes through the grid's item-click listener as a real tap would, with the
     * index doubling as the item id.
     */
    private fun tap(a: HomeActivity, i: Int) = grid(a).let { it.performItemClick(it.getChildAt(i), i, i.toLong()) }
    private fun until(cond: () -> Boolean) {
        // Each round sleeps 20 ms and idles the looper once, so the wait gives up after about 250
        // × 20 ms = 5 s.
        repeat(250) { if (cond()) return; ProcessState.settle(1) }
        // The final assert turns a timeout into a test failure instead of a silent return.
        assertTrue(cond())
    }

    private fun openAdd(a: HomeActivity): AddAppDialog {
        // Moving the main-looper clock ahead 2 s lets tasks delayed by the home screen run before
        // the add button is clicked.
        ShadowLooper.idleMainLooper(2, SECONDS)
        a.findViewById<View>(R.id.btn_add).performClick()
        return ShadowDialog.getLatestDialog() as AddAppDialog
    }

    private fun check(d: AddAppDialog, pkg: String) {
        val rv = d.findViewById<RecyclerView>(R.id.recycleView)
        // The dialog's list has no size in the test window, so it is measured and laid out at
        // 800×800 to create view holders. If the package is not listed, indexOfFirst gives -1, the
        // holder lookup returns null, and !! throws.
        rv.measure(makeMeasureSpec(800, EXACTLY), makeMeasureSpec(800, EXACTLY)); rv.layout(0, 0, 800, 800)
        rv.findViewHolderForAdapterPosition(d.localApps.indexOfFirst { it.packageName == pkg })!!.itemView.performClick()
    }

    private fun title(d: AddAppDialog) = d.findViewById<TextView>(R.id.tv_dialog_title).text.toString()

    /** Stored clones as 3x4 pages with clone strip, red dot, blank slots and an indicator following the pager. */
    @Test
    fun gridShowsStoredClonesInPages() {
        listOf("a", "b", "c").forEach { ProcessState.installOnDevice(it) }
        // Package a has two rows (clone 0 and clone 1). Position 13 lies past the first 12 cells,
        // so c sits on page 1 at index 13 − 12 = 1.
        row("a", 0); row("a", 1, 1); row("b", 2) { isSelected = true }; row("c", 13)
        val home = home()
        // Two pages, because position 13 needs a second page of 12.
        assertEquals(2, pager(home).adapter!!.count)
        // Each page holds a full 12 cells, with empty positions padded out.
        assertEquals(12, grid(home).adapter.count)
        val (a, a1, b) = (0..2).map { cell(home, it) }
        assertEquals("Na", a.label.text); assertNull(desc(a)); assertEquals(View.GONE, a.redDot.visibility)
        assertEquals("clone 1", desc(a1)); assertEquals(View.VISIBLE, b.redDot.visibility)
        // Position 3 has no row, so its cell is a blank spacer that keeps its slot but is not
        // drawn.
        assertEquals(View.INVISIBLE, cell(home, 3).rootView.visibility)
        assertEquals("Nc", cell(home, 1, 1).label.text)
        val dots = home.findViewById<IndicatorView>(R.id.indicator)
        // The indicator holds one dot per page, and it starts on page 0.
        assertEquals(2, dots.childCount); assertTrue(dots.getChildAt(0).isSelected)
        pager(home).currentItem = 1
        assertTrue(dots.getChildAt(1).isSelected && !dots.getChildAt(0).isSelected)
    }

    /** The first start seeds the installed social apps as red-dot items, once per install. */
    @Test
    fun firstStartSeedsSocialAppsOnce() {
        // Three packages are on the device, but only the first two are seeded; x.other is not.
        listOf("com.whatsapp", "com.tumblr", "x.other").forEach { ProcessState.installOnDevice(it) }
        var home = home()
        // Seeding finishes off the main thread, so the test polls for the two rows.
        until { apps().size == 2 }
        assertEquals(setOf("com.whatsapp", "com.tumblr"), apps().map { it.packageName }.toSet())
        assertTrue(apps().all { it.isSelected })
        assertEquals(View.VISIBLE, cell(home, 0).redDot.visibility)
        // The seeded rows are removed while the preferences are kept. The home screen after the
        // restart then shows the seeding did not run a second time.
        apps().forEach { AppInfoDao.deleteByPackage(it.packageName) }
        ProcessState.restart()
        home = home()
        assertEquals(0, pager(home).adapter!!.count)
        assertTrue(apps().isEmpty())
    }

    /** "+" lists the device's apps less this one, OK on screen; OK installs, caches the icon, stores the row in the first free cell; a second clone gets number 1. */
    @Test
    fun addDialogClonesCheckedApps() {
        ProcessState.installOnDevice("com.foo", "Foo"); ProcessState.installOnDevice("com.whatsapp")
        // Taking position 1 leaves cell 0 as the first free cell for the new clone.
        row("com.whatsapp", 1)
        // A restart without wipe resets only AppListManager's lazy lists, so they are rebuilt from
        // the inserted row and the device packages.
        ProcessState.restart()
        val home = home()
        var d = openAdd(home)
        // A package that already has a clone is still listed; the test host's own package is not.
        assertEquals(setOf("com.foo", "com.whatsapp"), d.localApps.map { it.packageName }.toSet())
        val ok = d.findViewById<View>(R.id.btn_positive)
        ShadowLooper.idleMainLooper()
        // The OK button counts as fully on screen when getGlobalVisibleRect succeeds and the
        // visible height equals the view height.
        assertTrue(Rect().let { ok.getGlobalVisibleRect(it) && it.height() == ok.height })
        check(d, "com.foo")
        // One package checked out of the two listed gives "Selected 1/2".
        assertEquals("Selected 1/2", title(d))
        ok.performClick()
        // The icon path is written after the install, so waiting for it also waits for the install
        // and the row update.
        until { apps().any { it.packageName == "com.foo" && it.iconPath != null } }
        assertFalse(d.isShowing)
        assertTrue(VirtualCore.get().isAppInstalled("com.foo"))
        // The icon file is named by the md5 of the package name under tmpDir.
        assertTrue(File(PathManager.tmpDir + Md5Hasher.md5("com.foo")).exists())
        // Cell 0 is the first free one, because position 1 is taken.
        assertEquals(0, apps().first { it.packageName == "com.foo" }.position)
        assertEquals("Foo", cell(home, 0).label.text)
        d = openAdd(home); check(d, "com.foo"); d.findViewById<View>(R.id.btn_positive).performClick()
        until { apps().size == 3 }
        val clone = apps().last()
        // The same package added again takes the next free cell, 2 (0 holds com.foo, 1 the other
        // app). It gets cloneCount 1, the first number not used by an existing row.
        assertEquals(listOf(2, 1), listOf(clone.position, clone.cloneCount))
        // The engine now holds a launchable copy for user 1, the clone number.
        assertNotNull(VirtualCore.get().getLaunchIntent("com.foo", 1))
        assertEquals("clone 1", desc(cell(home, 2)))
    }

    /** Cancel, back and a touch outside clear the checks; OK with nothing checked only closes. */
    @Test
    fun addDialogCancelBackAndEmptyOk() {
        ProcessState.installOnDevice("com.foo")
        ProcessState.restart()
        val home = home()
        // Each closing path is tried in turn: the cancel button, back, and a plain cancel as a
        // touch outside causes.
        for (close in listOf<(AddAppDialog) -> Unit>({ it.findViewById<View>(R.id.btn_negative).performClick() }, { it.onBackPressed() }, { it.cancel() })) {
            val d = openAdd(home)
            check(d, "com.foo"); close(d)
            // Reopening shows 0 of 1 checked, so the earlier check did not survive the close.
            assertFalse(d.isShowing); assertEquals("Selected 0/1", title(openAdd(home)))
        }
        val d = openAdd(home)
        // OK is pressed with nothing checked.
        d.findViewById<View>(R.id.btn_positive).performClick()
        ProcessState.settle()
        assertFalse(d.isShowing); assertTrue(apps().isEmpty()); assertFalse(VirtualCore.get().isAppInstalled("com.foo"))
    }

    /** A tap opens LaunchActivity: process started, launched after the 3 s ad wait (or when a late process reports), closed on resume; a package gone from the device toasts. */
    @Test
    fun tapOpensCloneThroughLaunchScreen() {
        ProcessState.installOnDevice("com.foo")
        // Installing into the engine first lets the tap go straight to LaunchActivity instead of
        // the red-dot install path.
        VirtualCore.get().installPackage("/data/app/com.foo.apk", 0)
        row("com.foo", 0)
        val home = home()
        tap(home, 0)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, intent.component!!.className)
        // The clone number travels as user_id, and the name is the stored "N" name.
        assertEquals(listOf("com.foo", 0, "Ncom.foo"), listOf("package_name", "user_id", "app_name").map { intent.extras!!.get(it) })
        // Robolectric only records a start, so the launch screen is built by hand from the
        // recorded intent.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        until { VActivityManager.get().isAppRunning("com.foo", 0) }
        ProcessState.settle()
        // The process is already running here, yet nothing is launched, because the 3 s wait has
        // not passed.
        assertNull(shadowOf(home).peekNextStartedActivity())
        // Advancing the clock by 3 s ends the wait.
        ShadowLooper.idleMainLooper(3, SECONDS)
        until { launch.isFinishing }
        assertEquals("com.foo", shadowOf(home).nextStartedActivity.component!!.packageName)
        // The launch leaves pendingRefresh set; homeAdsAndLaunchRefresh shows the home restart
        // consumes it.
        assertTrue(AppListManager.pendingRefresh)
        // A copied intent naming a package on neither the device nor the engine takes the
        // uninstalled path.
        val gone = Robolectric.buildActivity(LaunchActivity::class.java, Intent(intent).putExtra("package_name", "gone.pkg")).setup().get()
        until { gone.isFinishing }
        assertEquals("application had been uninstalled in Multi Space or in System", ShadowToast.getTextOfLatestToast())
        val late = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        until { late.processRunning }
        // Killing the process and clearing the flag makes the launch depend on a report that has
        // not yet arrived.
        VActivityManager.get().killAllApps(); late.processRunning = false // as if the engine had not yet made the process
        ShadowLooper.idleMainLooper(3, SECONDS); ProcessState.settle()
        // The 3 s have passed, but with no running process nothing is launched.
        assertNull(shadowOf(home).peekNextStartedActivity())
        // The engine reporting the process start is enough to finish the launch.
        VActivityManager.get().initProcess("com.foo", "com.foo", 0)
        until { late.isFinishing }
    }

    /** A red-dot tap installs with a progress dialog, clears the dot in the database, then opens; a failed install toasts. */
    @Test
    fun redDotTapInstallsThenOpens() {
        ProcessState.installOnDevice("com.foo"); ProcessState.installOnDevice("com.bad")
        // com.bad points at an apk path that does not exist, so its engine install fails.
        row("com.foo", 0) { isSelected = true }; row("com.bad", 1) { isSelected = true; versionCode = 1; apkPath = "/nowhere.apk" }
        val home = home()
        tap(home, 0)
        val progress = ShadowDialog.getLatestDialog()
        // The progress dialog is up while the install runs.
        assertTrue(progress is ProgressDialog && progress.isShowing)
        // The red dot is cleared in the database at the tap, before the install finishes.
        assertFalse(apps()[0].isSelected)
        until { !progress.isShowing }
        assertTrue(VirtualCore.get().isAppInstalled("com.foo"))
        assertEquals("com.foo", shadowOf(home).nextStartedActivity.getStringExtra("package_name"))
        // The cell stays visible with its dot gone once the install is done.
        assertEquals(listOf(View.VISIBLE, View.GONE), cell(home, 0).run { listOf(rootView.visibility, redDot.visibility) })
        tap(home, 1)
        // The failure toast uses the stored name, "N" plus the package.
        until { ShadowToast.getTextOfLatestToast() == "Failed to install Ncom.bad" }
        assertFalse(VirtualCore.get().isAppInstalled("com.bad"))
    }

    /** A shortcut start opens LaunchActivity for that clone and finishes home. */
    @Test
    fun shortcutStartOpensClone() {
        // cloneCount 2 in the shortcut becomes user_id 2 in the launch extras.
        val home = home(ShortcutHelper.buildLaunchIntent(AppItem().apply { packageName = "com.foo"; cloneCount = 2; name = "Foo"; rawName = "Foo" }))
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("com.foo", 2, "Foo"), listOf("package_name", "user_id", "app_name").map { next.extras!!.get(it) })
        assertTrue(home.isFinishing)
    }

    /** After a restart each app stays in its cell, an empty first cell included. */
    @Test
    fun gridKeepsCellsAfterRestart() {
        ProcessState.installOnDevice("com.foo"); ProcessState.installOnDevice("com.bar")
        // Cell 0 is left empty on purpose, to show the grid does not shift rows forward.
        row("com.foo", 1); row("com.bar", 4)
        ProcessState.restart()
        val home = home()
        assertEquals(View.INVISIBLE, cell(home, 0).rootView.visibility)
        assertEquals(listOf("Ncom.foo", "Ncom.bar"), listOf(1, 4).map { cell(home, it).label.text })
    }

    /** Rule: stored positions are padded with spacers into pages of 12. */
    @Test
    fun appItemsPadGaps() {
        listOf("a", "b", "c").forEach { ProcessState.installOnDevice(it) }
        // Positions 0, 3 and 13 are stored; 13 forces a second page.
        row("a", 0); row("b", 3); row("c", 13)
        ProcessState.restart()
        val items = AppListManager.appItems
        // 24 items make two pages of 12, with spacers filling every other index.
        assertEquals(24, items.size)
        // Each app's list index equals its stored position.
        assertEquals(listOf(0, 3, 13), items.indices.filter { items[it].isAppItem })
        assertEquals(listOf(0, 3, 13), items.filter { it.isAppItem }.map { it.position })
    }

    /** Rules: findFirstGapVersion, and getAllApps order and fields (the row id goes to id). */
    @Test
    fun daoGapVersionAndAllApps() {
        // With no rows for the package, the first free number is 0.
        assertEquals(0, AppInfoDao.findFirstGapVersion("p"))
        // Three p rows get cloneCount 0, 1, 2 at positions 5, 4, 3, so the first missing number is
        // 3.
        val ids = (0..2).map { row("p", 5 - it, it) { versionCode = 7; versionName = "7.0"; iconPath = "/i$it"; isSelected = it == 1 } }
        assertEquals(3, AppInfoDao.findFirstGapVersion("p"))
        // q has 0, 2 and 3, so the smallest gap is 1.
        listOf(0, 2, 3).forEach { row("q", 9 + it, it) }
        assertEquals(1, AppInfoDao.findFirstGapVersion("q"))
        val all = apps()
        // Rows are ordered by position: p at 3, 4, 5, then q at 9 + 0, 9 + 2, 9 + 3.
        assertEquals(listOf(3, 4, 5, 9, 11, 12), all.map { it.position })
        // The row at position 3 was inserted last, so the first three ids come out in reverse
        // insert order.
        assertEquals(ids.reversed(), all.take(3).map { it.id })
        all[1].run {
            // all[1] is position 4, the it = 1 row: icon "/i1", clone 1, selected. rawName equals
            // name here.
            assertEquals(listOf("p", "Np", "Np", "/data/app/p.apk", "/i1", 1, 7, "7.0", true),
                    listOf(packageName, name, rawName, apkPath, iconPath, cloneCount, versionCode, versionName, isSelected))
        }
    }

    /** Rules: refreshRawItems drops a package gone from the device with its rows and writes a newer version to all its clones. */
    @Test
    fun refreshDropsGoneAndWritesNewVersion() {
        // The device has version 3 while the stored rows have 1; gone is never put on the device.
        ProcessState.installOnDevice("up", versionCode = 3)
        row("gone", 0); row("gone", 1, 1); row("up", 2) { versionCode = 1 }; row("up", 3, 1) { versionCode = 1 }
        ProcessState.restart()
        // The first read of appItems already leaves out gone.
        assertEquals(listOf("up", "up"), AppListManager.appItems.filter { it.isAppItem }.map { it.appItem.packageName })
        // The database cleanup and version write run in the background, so the test polls for
        // them.
        until { apps().size == 2 && apps().all { it.versionCode == 3 } }
        // versionName "3.0" and the apk path come from what installOnDevice put on the device.
        assertTrue(apps().all { it.packageName == "up" && it.versionName == "3.0" && it.apkPath == "/data/app/up.apk" })
    }
}
