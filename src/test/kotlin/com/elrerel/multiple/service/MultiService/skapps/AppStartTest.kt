/*
 * Robolectric test of a start from wiped state. The main process first starts MultiService, whose
 * onStartCommand returns START_STICKY, and DaemonService is the next started service. The test
 * then stores 13 app rows, marks the user as not new, builds HomeActivity and checks the pager's
 * page count and the first page's cell count.
 */
package com.elrerel.multiple.service.MultiService.skapps

import android.app.Service
import android.support.v4.view.ViewPager
import com.elrerel.multiple.service.MultiService.skapps.activity.HomeActivity
import com.elrerel.multiple.service.MultiService.skapps.db.AppInfoDao
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem
import com.elrerel.multiple.service.MultiService.skapps.service.MultiService
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.DragGridView
import com.welen.virtual.client.core.VirtualCore
import com.welen.virtual.client.stub.DaemonService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() = ProcessState.restart(wipe = true)

    @Test
    fun mainProcessStartsServicesAndHomeShowsStoredClones() {
        val app = shadowOf(App.instance)
        assertTrue(VirtualCore.get().isMainProcess)
        val started = app.nextStartedService
        assertEquals(MultiService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(MultiService::class.java, started).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
        // nextStartedService removes each intent it returns, so this reads the start recorded
        // after MultiService's.
        assertEquals(DaemonService::class.java.name, app.nextStartedService.component!!.className)

        // Positions 0 to 12 fill page 0 with slots 0 to 11 and put one app on page 1, which gives
        // the 2 pages asserted below.
        for (i in 0 until 13) {
            AppInfoDao.insertApp(AppItem().apply {
                packageName = "pkg.$i"; name = "App $i"; apkPath = "/a$i.apk"; position = i
                ProcessState.installOnDevice(packageName)
            })
        }
        PreferenceStore.putBoolean("is_new_user", false)
        PreferenceStore.putBoolean("show_action_guide", true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        ProcessState.settle()
        val pager = home.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(2, pager.adapter!!.count)
        // A page is found by its grid's tag, the page index, which DragGridView.startDrag also
        // reads as an Int.
        val grid = pager.findViewWithTag<DragGridView>(0)
        assertEquals(12, grid.adapter.count)
    }
}
