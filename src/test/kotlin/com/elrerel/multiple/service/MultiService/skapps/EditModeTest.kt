/*
 * Robolectric tests of edit mode on the home pager and of AppListManager's reordering. A long
 * press lifts a cell, and a drop then lands on a cell, on an off-grid point or on an action item,
 * which reorders, pins a shortcut, renames or uninstalls a clone. Each path must end with the bar
 * collapsed and the popup gone. Rows are inserted before start() builds the activity, and each
 * gesture is followed by idling the main looper so posted work and animations finish.
 */
package com.elrerel.multiple.service.MultiService.skapps

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Rect
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.elrerel.multiple.service.MultiService.skapps.activity.HomeActivity
import com.elrerel.multiple.service.MultiService.skapps.business.ActionBarController
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.db.AppInfoDao
import com.elrerel.multiple.service.MultiService.skapps.dialog.PromptDialog
import com.elrerel.multiple.service.MultiService.skapps.dialog.RenameDialog
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem
import com.elrerel.multiple.service.MultiService.skapps.items.ItemWrapper
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.DragGridView
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.Position
import com.welen.virtual.client.core.VirtualCore
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditModeTest {
    private lateinit var home: HomeActivity
    private val bar get() = ActionBarController.instance
    private val pager get() = home.findViewById<ViewPager>(R.id.viewpager)
    /**
     * The current page's grid is looked up again on each call, so it follows toPage.
     */
    private fun grid() = pager.findViewWithTag<DragGridView>(pager.currentItem)
    /**
     * Child index equals slot only while the grid's first visible position is 0, which holds for a
     * page that fits on screen.
     */
    private fun cell(i: Int) = grid().getChildAt(i)

    @Before
    fun setUp() {
        ProcessState.restart(wipe = true)
        // bar is a shared instance, so its expanded flag is reset for each test.
        bar.expanded = false
    }

    /**
     * Position is the global slot, 12 per page; the name is package plus clone count, e.g.
     * row("a", 0, 2) is named "a2".
     */
    private fun row(pkg: String, pos: Int, clone: Int = 0) = AppInfoDao.insertApp(AppItem().apply {
        packageName = pkg; name = "$pkg$clone"; position = pos; cloneCount = clone
        apkPath = ProcessState.installOnDevice(pkg).applicationInfo.publicSourceDir
    })

    private fun start() {
        PreferenceStore.putBoolean("is_new_user", false)
        PreferenceStore.putBoolean("show_action_guide", true)
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        ProcessState.settle()
    }

    /**
     * One second covers the 800 ms explosion and the other animations started by a release.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun toPage(p: Int) {
        pager.setCurrentItem(p, false)
        idle()
    }

    private fun press(i: Int) {
        // The listener is called directly with no ACTION_DOWN before it, so DragGridView offsets
        // the popup from the cell's center.
        grid().onItemLongClickListener.onItemLongClick(grid(), cell(i), i, 0)
        idle()
    }

    private fun drop(x: Float, y: Float) {
        for (a in listOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            // An obtained event has no location offset, so x and y also serve as rawX and rawY,
            // which DragGridView compares with global rects; no DOWN is needed because the grid
            // intercepts while a popup is held.
            grid().dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
            idle()
        }
        idle()
    }

    private fun drop(r: Rect) = drop(r.exactCenterX(), r.exactCenterY())
    /**
     * Aims at the center of the same global visible rect that positionAt hits.
     */
    private fun dropOn(i: Int) = drop(Rect().also { cell(i).getGlobalVisibleRect(it) })
    /**
     * Aims at an action item's center, which overActionTarget tests against the floating cell's
     * center after the MOVE.
     */
    private fun dropOnAction(i: Int) = drop(bar.items[i].rect)

    /**
     * One letter per app and "_" per blank, e.g. "ab_cd_" for rows at 0, 1, 3 and 4.
     */
    private fun names(list: List<ItemWrapper> = AppListManager.appItems, n: Int = 6) =
            list.take(n).joinToString("") { if (it.isAppItem) it.appItem.name!!.take(1) else "_" }

    /**
     * The list and the rendered cells must agree; a cell that is not VISIBLE counts as blank.
     */
    private fun assertOrder(o: String) {
        assertEquals(o, names())
        assertEquals(o, (0 until 6).joinToString("") {
            if (cell(it).visibility == View.VISIBLE) cell(it).findViewById<TextView>(R.id.tv_app_name).text.take(1) else "_"
        })
    }

    private fun stored() = AppInfoDao.getAllApps().joinToString { "${it.name}@${it.position}" }

    private fun assertOutOfEditMode() {
        assertFalse(bar.expanded)
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.ll_action_view).visibility)
        assertFalse(shadowOf(App.instance).latestPopupWindow.isShowing)
    }

    /** Long press lifts the cell; a drop shifts or swaps, a stray release puts it back; the order survives a restart. */
    @Test
    fun dragReordersPage() {
        row("a", 0); row("b", 1); row("c", 3); row("d", 4)
        start()
        press(0)
        assertTrue(bar.expanded)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.ll_action_view).visibility)
        assertTrue(shadowOf(App.instance).latestPopupWindow.isShowing)
        // Dropping a on d, which is not blank, shifts through the blank at 2: c and d move down
        // one slot and a takes slot 4, giving "_bcda_".
        dropOn(4)
        assertOrder("_bcda_")
        assertOutOfEditMode()
        press(1)
        // Slot 5 is blank, so b swaps into it: "__cdab".
        dropOn(5)
        assertOrder("__cdab")
        assertOutOfEditMode()
        press(2)
        // No cell contains (-10, -10), so the cell flies back, the order holds and its alpha
        // returns to 1.
        drop(-10f, -10f)
        assertOrder("__cdab")
        assertOutOfEditMode()
        assertEquals(1f, cell(2).alpha)
        ProcessState.settle()
        // Without wipe the rows stay, so the order read back comes from storage.
        ProcessState.restart()
        assertEquals("__cdab", names())
    }

    /** A drop on the shortcut action prompts; OK pins a shortcut that opens the clone. */
    @Test
    fun dropOnShortcutPinsIt() {
        row("a", 0, 2)
        start()
        val sm = home.getSystemService(ShortcutManager::class.java)
        // Pinning must be reported as supported for the shortcut request to go through.
        shadowOf(sm).setIsRequestPinShortcutSupported(true)
        press(0)
        dropOnAction(0)
        val d = ShadowDialog.getLatestDialog() as PromptDialog
        assertTrue(d.isShowing)
        d.findViewById<View>(R.id.btn_positive).performClick()
        ProcessState.settle()
        val s = sm.pinnedShortcuts.single()
        assertEquals("a2", s.id)
        val i = s.intent!!
        assertTrue(i.getBooleanExtra("from_shortcut", false))
        assertEquals("a", i.getStringExtra("app_package_name"))
        assertEquals(2, i.getIntExtra("app_user_id", 0))
        assertEquals("a2", i.getStringExtra("app_name"))
        // FLAG_NO_CREATE returns non-null only when a matching broadcast PendingIntent already
        // exists.
        assertNotNull(PendingIntent.getBroadcast(home, 0, Intent(), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))
        assertFalse(d.isShowing)
        assertOutOfEditMode()
    }

    /** A drop on rename opens the dialog; an empty name is refused, a name is stored and shown. */
    @Test
    fun dropOnRenameRenames() {
        // Position 14 is page 1, slot 2, which press(2) picks after toPage(1).
        row("z", 0); row("a", 14)
        start()
        toPage(1)
        press(2)
        dropOnAction(1)
        val d = ShadowDialog.getLatestDialog() as RenameDialog
        val ok = d.findViewById<View>(R.id.btn_positive)
        d.editText.setText("")
        ok.performClick()
        assertEquals(home.getString(R.string.name_is_null), ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
        d.editText.setText("Work")
        ok.performClick()
        assertFalse(d.isShowing)
        idle()
        assertEquals("z0@0, Work@14", stored())
        assertEquals("Work", cell(2).findViewById<TextView>(R.id.tv_app_name).text.toString())
        assertOutOfEditMode()
    }

    /** Uninstall panel: the button empties the cell, uninstalls the clone and drops its row and an empty last page; cancel restores. */
    @Test
    fun dropOnUninstallRemovesClone() {
        // Two clones of "a" fill slots 0 and 1; "b" alone fills page 1.
        row("a", 0, 0); row("a", 1, 1); row("b", 12)
        val core = VirtualCore.get()
        core.installPackage("/data/app/a.apk", 0); core.installPackageAsUser(1, "a")
        core.installPackage("/data/app/b.apk", 0)
        start()
        fun uninstall(i: Int, button: Int) {
            press(i)
            dropOnAction(2)
            val panel = shadowOf(App.instance).latestPopupWindow.contentView
            assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.ll_delete_view).visibility)
            panel.findViewById<View>(button).performClick()
            idle()
            ProcessState.settle()
            assertOutOfEditMode()
        }
        // Cancel leaves the clone in place and restores the cell's visibility and alpha.
        uninstall(1, R.id.btn_cancel)
        assertEquals(View.VISIBLE, cell(1).visibility)
        assertEquals(1f, cell(1).alpha)
        uninstall(1, R.id.btn_uninstall)
        assertEquals(View.INVISIBLE, cell(1).visibility)
        assertNull(core.getLaunchIntent("a", 1))
        assertTrue(core.isAppInstalled("a"))
        assertEquals("a0@0, b0@12", stored())
        // The last broadcast carries the removed clone's name as its shortcut name.
        assertEquals("a1", shadowOf(App.instance).broadcastIntents.last().getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
        toPage(1)
        uninstall(0, R.id.btn_uninstall)
        assertFalse(core.isAppInstalled("b"))
        assertEquals("a0@0", stored())
        // Removing b empties page 1, so the last page is dropped.
        assertEquals(1, pager.adapter!!.count)
        press(0)
        assertTrue(bar.expanded)
        drop(-10f, -10f)
        assertOutOfEditMode()
    }

    /** moveItem: plain move with no blank between, else the blank nearest the drop absorbs the shift; positions are stored. */
    @Test
    fun moveItemShiftsThroughNearestBlank() {
        row("z", 0)
        for ((p, i) in listOf("a" to 12, "b" to 13, "c" to 14, "d" to 16, "e" to 18, "f" to 19)) row(p, i)
        val all = AppListManager.appItems
        val page = ArrayList(all.subList(12, 24))
        // No blank lies between slots 0 and 2, so b moves plainly, null is returned and the page
        // becomes "bca_d_ef".
        assertNull(AppListManager.moveItem(0, 2, page, 1))
        assertEquals("bca_d_ef", names(page, 8))
        ProcessState.settle(5)
        // Blanks 3 and 5 lie between 0 and 6; blank 5 is nearer, so e shifts into 5 and b takes 6.
        assertEquals(Position(5, 6), AppListManager.moveItem(0, 6, page, 1))
        assertEquals("_ca_debf_", names(page, 9))
        ProcessState.settle(5)
        // Only blank 3 lies between 7 and 1, so c and a shift down into it and f takes slot 1.
        assertEquals(Position(3, 1), AppListManager.moveItem(7, 1, page, 1))
        assertEquals("_fcadeb_", names(page, 8))
        assertEquals(page, all.subList(12, 24))
        ProcessState.settle()
        // Stored positions are the page slots plus 12, e.g. f at slot 1 is stored at 13.
        assertEquals("z0@0, f0@13, c0@14, a0@15, d0@16, e0@17, b0@18", stored())
    }

    /** swapItems stores the slots of the swapped apps; removeItem drops the last row only when it is empty, keeping at least 12. */
    @Test
    fun swapAndRemove() {
        row("a", 0); row("x", 12); row("y", 13)
        val all = AppListManager.appItems
        // Swapping slot 0 (x) with blank slot 5 stores x at 17.
        AppListManager.swapItems(0, 5, ArrayList(all.subList(12, 24)), 1)
        assertEquals("_y___x", names(all.subList(12, 24)))
        ProcessState.settle()
        assertEquals("a0@0, y0@13, x0@17", stored())
        AppListManager.swapItems(1, 5, ArrayList(all.subList(12, 24)), 1)
        ProcessState.settle()
        assertEquals("a0@0, x0@13, y0@17", stored())
        val got = ArrayList<String>()
        AppListManager.dataListener = object : AppListManager.DataListener {
            override fun onDataChanged() {}
            override fun onItemUpdated(item: AppItem, lastPageRemoved: Boolean) {
                got += "${item.name}$lastPageRemoved ${all.size}"
            }
        }
        // Removing x leaves y on page 1 (false, 24); removing y empties it, so it is dropped
        // (true, 12); removing a keeps the 12-slot first page (false, 12).
        AppListManager.removeItem(all[13])
        AppListManager.removeItem(all[17])
        AppListManager.removeItem(all[0])
        assertEquals(listOf("x0false 24", "y0true 12", "a0false 12"), got)
        assertTrue(all.none { it.isAppItem })
    }
}
