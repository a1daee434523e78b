/*
 * Exercises the screens reached from the home screen (accelerate, white list, feedback, about,
 * share, first-run guides, drawer) and the rules behind the grade and update prompts. config
 * overwrites AppConfig's file with key=value lines and reloads it, so each call replaces every
 * earlier key. open taps a control, takes the intent the app started, and builds that activity
 * with it, because Robolectric only records starts. started drains every recorded start and
 * returns the first, so later checks see only starts made after it.
 */
package com.elrerel.multiple.service.MultiService.skapps

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.elrerel.multiple.service.MultiService.skapps.activity.*
import com.elrerel.multiple.service.MultiService.skapps.adapter.WhiteListHolder
import com.elrerel.multiple.service.MultiService.skapps.db.AppInfoDao
import com.elrerel.multiple.service.MultiService.skapps.dialog.GradePrompter
import com.elrerel.multiple.service.MultiService.skapps.dialog.UpdatePromptPolicy
import com.elrerel.multiple.service.MultiService.skapps.guide.UserGuideActivity
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.DragGridView
import com.welen.config.AppConfig
import com.welen.virtual.client.ipc.VActivityManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class SideScreensTest {
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L
    /**
     * The store link is built from this app's package name; share, about and grade all compare
     * against it.
     */
    private val store get() = "https://play.google.com/store/apps/details?id=${App.instance.packageName}"

    @Before
    fun setUp() {
        // The wipe clears stored preferences and rows; AppConfig is then loaded again before any
        // config call.
        ProcessState.restart(wipe = true)
        AppConfig.load()
    }

    private fun config(vararg kv: String) {
        File(App.instance.filesDir, AppConfig.FILE_NAME).writeText(kv.joinToString("\n"))
        AppConfig.load()
    }

    private fun home(guided: Boolean = true): ActivityController<HomeActivity> {
        if (guided) guided()
        return Robolectric.buildActivity(HomeActivity::class.java).setup()
    }

    private fun guided() {
        PreferenceStore.putBoolean("is_new_user", false)
        PreferenceStore.putBoolean("show_action_guide", true)
    }

    /**
     * generateSequence stops at the first null. Turning it into a list drains the queue, so the
     * next call sees only new starts.
     */
    private fun started(): Intent? = generateSequence { shadowOf(App.instance).nextStartedActivity }.toList().firstOrNull()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, MILLISECONDS)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun shown(v: View) = v.visibility == View.VISIBLE

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(from: Activity, id: Int): ActivityController<T> {
        from.tap(id)
        val i = started()!!
        // The class comes from the started intent's component, so the caller's T must match the
        // screen the control opens.
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<T>, i).setup()
    }

    /**
     * Only children laid out in the list are found, and each row is keyed by its package, so
     * duplicate packages collapse into one key.
     */
    private fun boxes(a: Activity) = a.findViewById<RecyclerView>(R.id.recycleView).let { rv ->
        (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) as WhiteListHolder }
                .associate { it.item.packageName to it.itemView.findViewById<CheckBox>(R.id.checkbox) }
    }

    /** The rocket opens AccelerateActivity; on focus it kills all but white-listed clones, shows tips, closes. */
    @Test
    fun accelerateKillsAllButWhiteList() {
        // Only keep is white-listed.
        PreferenceStore.putAll("white_list", hashMapOf("keep" to true))
        val am = VActivityManager.get()
        am.initProcess("keep", "keep", 0)
        am.initProcess("gone", "gone", 0)
        val c = open<AccelerateActivity>(home().get(), R.id.btn_clear)
        // The kill is triggered by window focus, not by creation.
        c.windowFocusChanged(true)
        ProcessState.settle()
        // Only the white-listed package survives, for user 0.
        assertEquals(setOf("keep" to 0), am.runningApps)
        // After 3.5 s the tips are showing and the screen has closed.
        idle(3500)
        assertTrue(shown(c.get().findViewById(R.id.tv_clear_tips)))
        assertTrue(c.get().isFinishing)
    }

    /** Distinct clones listed; a checked one is saved on back, given to the engine, shown after a restart; so is an emptied list. */
    @Test
    fun whiteListSavedAndRestored() {
        // pkg.a has two clones and pkg.b one, yet the list shows each package once.
        for ((p, n) in listOf("pkg.a" to 1, "pkg.a" to 2, "pkg.b" to 1))
            AppInfoDao.insertApp(AppItem().apply { packageName = p; name = p; apkPath = "/$p"; cloneCount = n })
                .also { ProcessState.installOnDevice(p) }
        val a = open<WhiteListActivity>(home().get(), R.id.menu_clear_white_list).get()
        val rows = boxes(a)
        assertEquals(setOf("pkg.a", "pkg.b"), rows.keys)
        rows["pkg.a"]!!.isChecked = true
        rows["pkg.b"]!!.isChecked = false
        // Back saves the checkbox states before closing.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        // Only the checked package is stored.
        assertEquals(setOf("pkg.a"), PreferenceStore.getAll("white_list").keys)
        val am = VActivityManager.get()
        am.initProcess("pkg.a", "a", 1)
        am.initProcess("pkg.b", "b", 1)
        // killAllApps spares pkg.a, which shows the saved list reached the engine.
        am.killAllApps()
        assertEquals(setOf("pkg.a" to 1), am.runningApps)
        // The restart drops cached preferences, so the screen reads the stored list again.
        ProcessState.restart()
        val b = Robolectric.buildActivity(WhiteListActivity::class.java).setup().get()
        assertEquals(mapOf("pkg.a" to true, "pkg.b" to false), boxes(b).mapValues { it.value.isChecked })
        // Unchecking the last entry must be saved too, leaving an empty list.
        boxes(b).getValue("pkg.a").isChecked = false
        b.onBackPressed()
        ProcessState.restart()
        val c = Robolectric.buildActivity(WhiteListActivity::class.java).setup().get()
        assertEquals(mapOf("pkg.a" to false, "pkg.b" to false), boxes(c).mapValues { it.value.isChecked })
        am.initProcess("pkg.a", "a", 1)
        // With the emptied list, accelerate kills every clone.
        Robolectric.buildActivity(AccelerateActivity::class.java).setup().windowFocusChanged(true)
        ProcessState.settle()
        assertEquals(emptySet<Pair<String, Int>>(), am.runningApps)
    }

    /** Feedback rejects short text, says no_email without a mail app, else mails text and contact and closes on return. */
    @Test
    fun feedbackMailsOrComplains() {
        val c = open<FeedbackActivity>(home().get(), R.id.menu_feedback)
        val a = c.get()
        // "too short" has 9 characters, under the 10 required.
        a.findViewById<EditText>(R.id.et_feedback_content).setText("too short")
        a.tap(R.id.send)
        assertEquals(a.getString(R.string.less_10_word), toast())
        a.findViewById<EditText>(R.id.et_feedback_content).setText("long enough text")
        a.findViewById<EditText>(R.id.et_contact).setText("me@x.org")
        // With checking on, a start that no activity can handle fails, so the no_email toast
        // appears.
        shadowOf(App.instance).checkActivities(true)
        a.tap(R.id.send)
        assertEquals(a.getString(R.string.no_email), toast())
        shadowOf(App.instance).checkActivities(false)
        a.tap(R.id.send)
        val i = started()!!
        assertEquals(Intent.ACTION_SENDTO, i.action)
        assertEquals("mailto", i.data!!.scheme)
        assertFalse(i.getStringExtra(Intent.EXTRA_SUBJECT).isNullOrEmpty())
        assertTrue(i.getStringExtra(Intent.EXTRA_TEXT)!!.let { "long enough text" in it && "me@x.org" in it })
        // Returning to the screen, as after the mail app, closes it.
        c.pause().resume()
        assertTrue(a.isFinishing)
    }

    /** About shows "V"+version; check update says not_need_update, or shows the dialog opening the store. */
    @Test
    fun aboutChecksUpdate() {
        val a = open<AboutUsActivity>(home().get(), R.id.menu_about).get()
        assertEquals("V1.0", a.findViewById<TextView>(R.id.tv_version).text.toString())
        a.tap(R.id.check_update)
        assertEquals(a.getString(R.string.not_need_update), toast())
        // When no update is needed, only a toast appears and no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        // An online version of 2 counts as newer; updatePromptRule shows that 1 does not.
        config("online_version_code=2")
        a.tap(R.id.check_update)
        ShadowDialog.getLatestDialog().tap(R.id.btn_positive)
        val i = started()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(store, i.dataString)
    }

    /** On resume a newer online version prompts once a day, forced (no cancel) when configured; else no prompt. */
    @Test
    fun homePromptsForNewerVersion() {
        val c = home()
        // Without online_version_code, resume shows no prompt.
        config("ad_enabled=true")
        c.pause().resume()
        assertNull(ShadowDialog.getLatestDialog())
        config("online_version_code=2")
        c.pause().resume()
        val d = c.get().updateDialog
        val no = d.findViewById<View>(R.id.btn_negative)
        // Without ad_enabled in the config, the prompt has a visible negative button and can be
        // cancelled.
        assertTrue(d.isShowing && shown(no) && shadowOf(d).isCancelable)
        // Showing the prompt records its time, so it is not due again the same day.
        assertFalse(UpdatePromptPolicy.isDueForPrompt())
        no.performClick()
        // A resume within the day does not show it again.
        c.pause().resume()
        assertFalse(d.isShowing)
        // Moving the last prompt back two days makes it due again.
        PreferenceStore.putLong("LAST_UPDATE_SHOW_TIME", System.currentTimeMillis() - 2 * day)
        // This config again has the newer version and adds ad_enabled=true; the prompt then shows
        // with no negative button and cannot be cancelled.
        config("online_version_code=2", "ad_enabled=true")
        c.pause().resume()
        assertTrue(d.isShowing)
        assertFalse(shown(no) || shadowOf(d).isCancelable)
    }

    /** GradeDialog shows by itself once days and opens are reached; praise reopens it; store, close, negative. */
    @Test
    fun gradeShowsAfterDaysAndOpens() {
        // Requires 1 day since the first open and 1 grid click.
        config("grade_interval_days=1", "min_clicks=1")
        AppInfoDao.insertApp(AppItem().apply { packageName = "pkg.g"; name = "G"; apkPath = "/g" })
        ProcessState.installOnDevice("pkg.g")
        // Unguided, so the first open is recorded as on a real first start.
        val c = home(guided = false)
        val h = c.get()
        ProcessState.settle()
        // Setting the guide flags now keeps the guide popups off later resumes.
        guided()
        val first = PreferenceStore.getLong("first_open_time", 0)
        assertTrue(first > 0)
        // Moving the first open back one day meets the day rule.
        PreferenceStore.putLong("first_open_time", first - day)
        c.pause().resume()
        // No grade dialog yet, because no click has been counted.
        assertNull(ShadowDialog.getLatestDialog())
        val g = h.findViewById<ViewPager>(R.id.viewpager).findViewWithTag<DragGridView>(0)
        // One grid tap meets min_clicks = 1.
        g.performItemClick(g.getChildAt(0), 0, g.adapter.getItemId(0))
        c.pause().resume()
        val d = h.gradeDialog
        assertTrue(d.isShowing)
        d.tap(R.id.btn_positive)
        assertFalse(d.isShowing)
        // Rating opens the store link.
        assertEquals(store, started()!!.dataString)
        c.pause().resume()
        // Once shown, the dialog does not come back by itself.
        assertFalse(d.isShowing)
        for (id in intArrayOf(R.id.close, R.id.btn_negative)) {
            // The praise menu opens it again on demand, whatever the rule says.
            h.tap(R.id.menu_praise)
            assertTrue(d.isShowing)
            d.tap(id)
            assertFalse(d.isShowing)
        }
    }

    /** Share starts a text/plain chooser carrying the store link. */
    @Test
    fun shareSendsStoreLink() {
        home().get().tap(R.id.btn_share)
        val i = started()!!
        // The share intent is wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, i.action)
        val s = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", s.type)
        assertTrue(store in s.getStringExtra(Intent.EXTRA_TEXT)!!)
    }

    /** First run opens the 2-page guide (back ignored; close or last page ends it); then the 3-step popup once, its first tip on screen. */
    @Test
    fun guidesOnFirstRun() {
        val c = home(guided = false)
        val h = c.get()
        // An unguided start opens the guide first.
        val i = started()!!
        for (end in intArrayOf(R.id.btn_positive, R.id.btn_close)) {
            // is_new_user is set again each round, so both ending buttons are tried from a fresh
            // guide.
            PreferenceStore.putBoolean("is_new_user", true)
            val g = Robolectric.buildActivity(UserGuideActivity::class.java, i).setup().get()
            val p = g.findViewById<ViewPager>(R.id.viewpager_guide)
            assertEquals(2, p.adapter!!.count)
            g.onBackPressed()
            // Back on the guide does not close it.
            assertFalse(g.isFinishing)
            // Index 1 is the last of the two pages.
            p.setCurrentItem(1, false)
            g.tap(end)
            assertTrue(g.isFinishing)
            assertFalse(PreferenceStore.getBoolean("is_new_user", true))
        }
        c.pause().resume()
        // At 400 ms the popup is not yet up.
        idle(400)
        assertNull(h.actionGuide)
        // By 500 ms it is showing.
        idle(100)
        val pop = h.actionGuide!!
        assertTrue(pop.isShowing)
        val tip = pop.contentView.findViewById<View>(R.id.guide_1)
        assertTrue(Rect().let { tip.getGlobalVisibleRect(it) && it.height() == tip.height })
        // A touch released anywhere on the popup moves to step 2.
        pop.contentView.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertTrue(shown(pop.contentView.findViewById(R.id.guide_2)))
        // Back also advances; step 3 shows after 400 ms.
        h.onBackPressed()
        idle(400)
        assertTrue(shown(pop.guide3))
        h.onBackPressed()
        // Back on step 3 closes the popup while home stays open.
        assertFalse(pop.isShowing)
        assertFalse(h.isFinishing)
        c.pause().resume()
        // The popup does not come back on a later resume.
        idle(600)
        assertNull(h.actionGuide)
    }

    /** The slider opens the drawer; the clear switch hides/shows the rocket and is remembered after a restart. */
    @Test
    fun menuDrawerAndClearSwitch() {
        var h = home().get()
        h.tap(R.id.slider_bar)
        val dl = h.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer animation is driven forward by hand, 50 rounds of 20 ms each.
        repeat(50) { idle(20); dl.computeScroll() }
        assertTrue(dl.isDrawerOpen(Gravity.START))
        assertTrue(shown(h.findViewById(R.id.btn_clear)))
        // The switch hides the rocket, and the setting is stored.
        h.tap(R.id.menu_clear_switch)
        assertFalse(shown(h.findViewById(R.id.btn_clear)))
        ProcessState.restart()
        h = home().get()
        // After the restart, the stored setting keeps the rocket hidden.
        assertFalse(shown(h.findViewById(R.id.btn_clear)))
        h.tap(R.id.menu_clear_switch)
        assertTrue(shown(h.findViewById(R.id.btn_clear)))
    }

    /** On an x86 device the home screen shows only the not-supported dialog and closes on dismiss. */
    @Test
    fun x86ShowsOnlyNotSupported() {
        // Reporting an x86 ABI makes home take its not-supported path.
        ShadowSystemProperties.override("ro.product.cpu.abi", "x86")
        val h = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle(1000)
        // No guide or other screen is started.
        assertNull(started())
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The not-supported alert is the only dialog, with no prompt on top of it.
        assertSame(d, ShadowDialog.getLatestDialog())
        assertEquals(h.getString(R.string.not_support_message), shadowOf(d).message)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle(0) runs the tasks posted by the dismissal.
        idle(0)
        assertTrue(h.isFinishing)
    }

    /** Both the interval since the first open and the click count are needed; once shown, never again. */
    @Test
    fun gradeRule() {
        // Requires 1 day since the first open and 2 clicks.
        config("grade_interval_days=1", "min_clicks=2")
        GradePrompter.recordFirstOpen()
        repeat(2) { GradePrompter.incrementClickCount() }
        // Two clicks are recorded, but the day has not passed.
        assertFalse(GradePrompter.shouldShowGrade)
        PreferenceStore.putLong("first_open_time", System.currentTimeMillis() - day)
        // Both conditions are met.
        assertTrue(GradePrompter.shouldShowGrade)
        PreferenceStore.putInt("app_click_count", 1)
        // Dropping to 1 click, below 2, fails the rule again.
        assertFalse(GradePrompter.shouldShowGrade)
        GradePrompter.incrementClickCount()
        GradePrompter.markGradeShown()
        // Both conditions are met again, but the dialog has been shown, so it never returns.
        assertFalse(GradePrompter.shouldShowGrade)
    }

    /** Upgrade only for a strictly newer online version; due only more than a day after the last prompt. */
    @Test
    fun updatePromptRule() {
        config("online_version_code=1")
        // Online 1 is not newer than the installed version.
        assertFalse(UpdatePromptPolicy.needsUpgrade())
        config("online_version_code=2")
        assertTrue(UpdatePromptPolicy.needsUpgrade())
        assertTrue(UpdatePromptPolicy.isDueForPrompt())
        UpdatePromptPolicy.recordPromptTime()
        assertFalse(UpdatePromptPolicy.isDueForPrompt())
        val now = System.currentTimeMillis()
        // 60 s short of a full day, so not due.
        PreferenceStore.putLong("LAST_UPDATE_SHOW_TIME", now - day + 60_000)
        assertFalse(UpdatePromptPolicy.isDueForPrompt())
        // One second past a full day, so due.
        PreferenceStore.putLong("LAST_UPDATE_SHOW_TIME", now - day - 1000)
        assertTrue(UpdatePromptPolicy.isDueForPrompt())
    }
}
