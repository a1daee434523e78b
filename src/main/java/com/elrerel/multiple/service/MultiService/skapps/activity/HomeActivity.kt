/*
 * Shows the home screen: apps installed through VirtualInstaller appear as a paged grid with a
 * page indicator, an action bar for drag actions, a side drawer menu, and banner and interstitial
 * ads. onCreate wires the views in a fixed order, but on x86 devices it stops early and shows a
 * dialog that finishes the activity. AppListManager is the shared data source: this activity
 * registers itself as its dataListener and eventListener, so grid events (rename, shortcut,
 * install, open, removal) come back here, and data changes refresh the pager and indicator.
 * Installs run in ThreadUtils.executeBlock and switch back to the UI thread before touching views
 * or the list. onResume shows either the update prompt or the guide and grade flow.
 */
package com.elrerel.multiple.service.MultiService.skapps.activity

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.InterstitialAd
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.adapter.AppGridAdapter
import com.elrerel.multiple.service.MultiService.skapps.adapter.AppGridHolder
import com.elrerel.multiple.service.MultiService.skapps.adapter.AppPagerAdapter
import com.elrerel.multiple.service.MultiService.skapps.business.ActionBarController
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.business.VirtualInstaller
import com.elrerel.multiple.service.MultiService.skapps.callback.ActionCallback
import com.elrerel.multiple.service.MultiService.skapps.db.AppInfoDao
import com.elrerel.multiple.service.MultiService.skapps.dialog.AddAppDialog
import com.elrerel.multiple.service.MultiService.skapps.dialog.GradeDialog
import com.elrerel.multiple.service.MultiService.skapps.dialog.GradePrompter
import com.elrerel.multiple.service.MultiService.skapps.dialog.GuidePopup
import com.elrerel.multiple.service.MultiService.skapps.dialog.PromptDialog
import com.elrerel.multiple.service.MultiService.skapps.dialog.RenameDialog
import com.elrerel.multiple.service.MultiService.skapps.dialog.UpdatePromptPolicy
import com.elrerel.multiple.service.MultiService.skapps.events.AnalyticsLogger
import com.elrerel.multiple.service.MultiService.skapps.extension.showToast
import com.elrerel.multiple.service.MultiService.skapps.guide.UserGuideActivity
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem
import com.elrerel.multiple.service.MultiService.skapps.items.LocalAppInfo
import com.elrerel.multiple.service.MultiService.skapps.store.UpdateLauncher
import com.elrerel.multiple.service.MultiService.skapps.util.ThrottledRunner
import com.elrerel.multiple.service.MultiService.skapps.util.CpuArchChecker
import com.elrerel.multiple.service.MultiService.skapps.util.DrawableToBitmap
import com.elrerel.multiple.service.MultiService.skapps.util.ImmersiveHelper
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.elrerel.multiple.service.MultiService.skapps.util.ShareHelper
import com.elrerel.multiple.service.MultiService.skapps.util.ShortcutHelper
import com.elrerel.multiple.service.MultiService.skapps.util.ThreadUtils
import com.elrerel.multiple.service.MultiService.skapps.util.DimenUtils.dpToPx
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.DragGridView
import com.elrerel.multiple.service.MultiService.skapps.view.indicator.IndicatorItemView
import com.elrerel.multiple.service.MultiService.skapps.view.transform.CardPageTransformer
import com.welen.ads.AdListener
import com.welen.ads.AdLoader
import com.welen.config.AppConfig
import kotlinx.android.synthetic.main.activity_main.*

class HomeActivity : AppCompatActivity() {
    // Assigned in onCreate after setupAppListener registers the listener that reads it. It must
    // exist before any dataListener callback fires, which is why insertRecommendIfNeeded runs
    // later. On the x86 path it is never assigned.
    private lateinit var pagerAdapter: AppPagerAdapter
    // Built on first use, so only a menu tap or a due grade prompt creates the dialog.
    val gradeDialog: GradeDialog by lazy { GradeDialog(this) }
    // Created with the activity on the main thread; it runs the delayed banner insertion and the
    // delayed guide popup.
    val handler = Handler()
    // Built once and reused, so the changes showUpdateDialog makes (hidden dismiss button,
    // cancelable flag) carry over to every later show.
    val updateDialog: PromptDialog by lazy {
        val dialog = PromptDialog(this)
        dialog.setTitle(getString(R.string.update_title))
        dialog.setMessage(getString(R.string.update_message))
        dialog.setPositiveButton(View.OnClickListener {
            UpdateLauncher.openStore(this)
        })
        dialog.setNegativeButton(View.OnClickListener { dialog.dismiss() })
        dialog
    }
    // Replaced on each tap of the add button, so it always refers to the most recently opened add
    // dialog.
    var appDialog: AddAppDialog? = null


    // Non-null only while the guide popup is up; the popup's finish callback and onBackPressed
    // both reset it to null.
    var actionGuide: GuidePopup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before setContentView, so none of the layout views exist on this path; onResume
        // repeats the check for the same reason.
        if (CpuArchChecker.isX86Device){
            showNotSupportedDialog()
            return
        }
        setContentView(R.layout.activity_main);

        // A shortcut launch starts LaunchActivity and calls finish(), but the rest of onCreate
        // still runs, because finish() does not return early.
        handleShortcutIntent(intent)

        slider_bar.setOnClickListener {
            drawerLayout.openDrawer(Gravity.START)
        }
        setupIndicatorLayout()
        setupStatusBar()
        // Binds the action bar controller and registers the grid event listener before the pager
        // adapter exists.
        setupItemEvents()
        setupAppListener()

        // Created before insertRecommendIfNeeded, which may fire onDataChanged and needs this
        // adapter in place.
        pagerAdapter = AppPagerAdapter()
        setupViewPager()

        setupAddButton()

        btn_clear.setOnClickListener {
            AnalyticsLogger.logClicked("show_shortcut")
            val intent = Intent(this, AccelerateActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.clear_translucent_enter, 0)
        }

        btn_share.setOnClickListener { shareApp() }
        insertRecommendIfNeeded()
        setupScrollLayout();
        setupMenu()
        // Config is loaded before the banner and interstitial requests below are made.
        AppConfig.load()
        loadBannerAd()
        loadInterstitialAd()
    }

    private fun setupAddButton() {
        // Captured because inside the anonymous listener below, `this` refers to the listener
        // rather than the activity.
        val ownerAct = this
        btn_add.setOnClickListener {
            ThrottledRunner.runThrottled {
                AnalyticsLogger.logClicked("show_shortcut")
                appDialog = AddAppDialog(ownerAct)
                val dialog = appDialog!!
                dialog.setSelectListener(object : AddAppDialog.SelectListener {
                    override fun onSelect(apps: List<LocalAppInfo>) {
                        // The dialog stays in its waiting state for the whole background install
                        // of every selected app.
                        dialog.setWaiting(true)
                        // Filled on the background thread and read only in the runOnUiThread
                        // block, after the loop has finished.
                        val addedApps = ArrayList<LocalAppInfo>()
                        ThreadUtils.executeBlock {
                            apps.forEach { item ->
                                val installResult = VirtualInstaller.install(item.apkPath)
                                // A null result is logged and that app is skipped; it is not added
                                // to the grid.
                                if (installResult == null) {
                                    Crashlytics.log(
                                        Log.INFO, "cpx", "${item.packageName} " +
                                                "install result is null"
                                    )
                                } else {
                                    // `or` on Booleans does not short-circuit, so isInstalled is
                                    // always queried. An app counts as added if the install
                                    // reports success or if the package is already present
                                    // afterwards.
                                    val success = installResult.isSuccess or
                                            VirtualInstaller.isInstalled(item.packageName)
                                    if (success) {
                                        AnalyticsLogger.logAppInstalled(item)
                                        addedApps.add(item)
                                    }
                                    Crashlytics.log(
                                        Log.INFO, "cpx", "${item.packageName} " +
                                                "install result ${installResult.isSuccess}"
                                    )
                                }
                            }
                            // The list update and dialog changes must run on the UI thread because
                            // they drive the pager views.
                            ownerAct.runOnUiThread {
                                dialog.setWaiting(false)
                                // Models are added even if the activity has been destroyed; only
                                // the dismiss call is guarded.
                                AppListManager.addModels(addedApps)
                                if (!isDestroyed) {
                                    dialog.dismiss()
                                }
                            }
                        }
                    }
                })
                appDialog!!.show()
            }
        }
    }

    private fun setupViewPager() {
        // A page is rendered per tag index; setupAppListener and onRename later find each page's
        // DragGridView by that index.
        viewpager.setPageTransformer(false, CardPageTransformer())
        viewpager.adapter = pagerAdapter
        // Each page callback is forwarded unchanged to the indicator, so the indicator tracks
        // drags as well as settled pages.
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                indicator.onPageScrollStateChanged(state)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                indicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                indicator.onPageSelected(position)
            }
        })
        // Attaches the indicator to the pager after the adapter is set, so it can read the page
        // count.
        indicator.setAlpha(true).setIndicatorClass(IndicatorItemView::class.java).setViewPager(viewpager)
    }

    private fun setupAppListener() {
        // Plain assignment, so this replaces any listener registered by an earlier instance of the
        // activity.
        AppListManager.dataListener = object : AppListManager.DataListener {
            override fun onDataChanged() {
                pagerAdapter.notifyDataSetChanged()
                indicator.refresh()
            }

            override fun onItemUpdated(appItem: AppItem, lastPageRemoved: Boolean) {
                // Shortcut, clone and database cleanup is handed to ThreadUtils.executeOn; the
                // grid refresh below does not use its result.
                ThreadUtils.executeOn(true, Runnable {
                    // Throws if the item has no name.
                    ShortcutHelper.uninstallShortcut(appItem.name!!, appItem)
                    // Only drop the clone's user when other clones of the package remain
                    if (AppInfoDao.countByPackage(appItem.packageName) > 1) {
                        VirtualInstaller.uninstallForUser(appItem.packageName, appItem.cloneCount)
                    } else {
                        VirtualInstaller.uninstall(appItem.packageName)
                    }
                    AppInfoDao.deleteById(appItem.id)
                })
                // When removing the item emptied the last page, the page count changes, so the
                // whole pager and the indicator are rebuilt. Otherwise only the visible page's
                // grid is refreshed.
                if (lastPageRemoved) {
                    pagerAdapter.notifyDataSetChanged()
                    indicator.refresh()
                } else {
                    // The page view is found by the tag equal to the current index; the casts
                    // throw if that view is not a DragGridView backed by an AppGridAdapter.
                    val dragView = viewpager.findViewWithTag<View>(viewpager.currentItem)
                    val adapter = (dragView as DragGridView).adapter
                            as AppGridAdapter
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    // Seeds the grid with installed apps the first time the activity runs.
    fun insertRecommendIfNeeded() {
        if (!PreferenceStore.getBoolean("insert_recommend", false)) {
            // The flag is written before loading, so the seeding runs at most once even if the
            // load that follows fails.
            PreferenceStore.putBoolean("insert_recommend", true)
            AppListManager.setInitialized(AppListManager.loadInstalledApps())
            // The data listener is notified only when the manager reports itself initialized after
            // the load.
            if (AppListManager.isInitialized) {
                AppListManager.dataListener.onDataChanged()
            }
        }
    }

    private fun setupItemEvents() {
        val controller = ActionBarController.instance
        // Gives the shared controller the pager, action area, slider and share button it expands
        // and collapses.
        controller.bindViews(viewpager, ll_action_view, slider_bar, btn_share)
        AppListManager.eventListener = object : AppListManager.EventListener {
            override fun onRename(appItem: AppItem, page: Int) {
                val renameDialog = RenameDialog(this@HomeActivity)
                renameDialog.setPositiveButton(View.OnClickListener {
                    val name = renameDialog.editText.text.toString()
                    // An empty name shows a toast and keeps the dialog open; a name of only spaces
                    // is not empty and is accepted.
                    if (name.isEmpty()) {
                        showToast(this@HomeActivity, getString(R.string.name_is_null))
                    } else {
                        // Only the shown name changes; rawName keeps the app's own label.
                        appItem.name = name
                        AppListManager.updateAppName(appItem.id, appItem.name!!)
                        // Only the grid on the page that raised the event is refreshed.
                        val dragGridView = viewpager.findViewWithTag<DragGridView>(page)
                        val adapter = dragGridView.adapter as AppGridAdapter
                        adapter.notifyDataSetChanged()
                        renameDialog.dismiss()
                    }
                })
                renameDialog.setTitle(getString(R.string.rename_title))
                renameDialog.setIcon(appItem)
                renameDialog.setNegativeButton(View.OnClickListener { renameDialog.dismiss() })
                renameDialog.show()
            }

            override fun onCreateShortcut(appItem: AppItem) {
                val shortcutDialog = PromptDialog(this@HomeActivity)
                shortcutDialog.setTitle(getString(R.string.shortcut_title))
                // The current display name is inserted into the prompt text.
                shortcutDialog.setMessage(getString(R.string.shortcut_message, appItem.name))
                shortcutDialog.setIcon(appItem)
                shortcutDialog.setPositiveButton(View.OnClickListener {
                    shortcutDialog.dismiss()
                    // The action pager is collapsed as soon as the user confirms, before the
                    // shortcut work starts on the background thread.
                    ActionBarController.instance.collapsePager()
                    ThreadUtils.executeBlock {
                        // Items with an empty rawName get no shortcut, and no message is shown.
                        if (!TextUtils.isEmpty(appItem.rawName)) {
                            // API 26 and later pin through the helper; older versions build a
                            // launch intent and install it with the name and the captured icon
                            // bitmap.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ShortcutHelper.pinShortcut(this@HomeActivity, appItem)
                            } else {
                                val intent = ShortcutHelper.buildLaunchIntent(appItem)
                                val name = appItem.name!!
                                // This bitmap is set in onItemLongClick when the pager expands,
                                // and it throws if it was never set.
                                val icon = ActionBarController.instance.bitmap!!
                                ShortcutHelper.installShortcut(intent, name, icon)
                            }
                        }
                    }
                })
                shortcutDialog.setNegativeButton(View.OnClickListener { shortcutDialog.dismiss() })
                shortcutDialog.show()
            }

            override fun onItemLongClick(page: Int, parent: AdapterView<*>, itemView: View, position: Int) {
                // A long press only acts while the action pager is collapsed. The pressed icon is
                // captured here for later shortcut creation.
                if (!controller.expanded) {
                    // Expanding the controller and starting the drag both use the grid the press
                    // came from.
                    controller.expand(parent as DragGridView)
                    parent.startDrag(position, itemView)
                    // The grid item's tag must be an AppGridHolder; its icon drawable becomes the
                    // bitmap later used by onCreateShortcut.
                    val bitmap = DrawableToBitmap.convert((itemView.tag as AppGridHolder).icon)
                    controller.bitmap = bitmap
                }
            }

            override fun onItemClick(page: Int, parent: AdapterView<*>, itemView: View, position: Int) {
                val holder = itemView.tag as AppGridHolder
                val itemWrapper = holder.appInfo
                // Entries that are not app items are ignored on tap.
                if (itemWrapper.isAppItem) {
                    val item = itemWrapper.appItem
                    // A tap on a selected (red-dot) item clears its red dot and installs it; any
                    // other app item is opened.
                    if (item.isSelected) {
                        AppListManager.saveItem(item)
                        installApp(holder)
                    } else {
                        openApp(item)
                    }
                }
            }

        }
    }

    private fun setupStatusBar() {
        // The controller reports back through this callback, and the window switches between the
        // fullscreen layout on success and immersive mode on failure.
        ActionBarController.instance.statusListener = object :
            ActionCallback {
            override fun onSuccess() {
                ImmersiveHelper.enableFullscreenLayout(window)
            }

            override fun onFailure() {
                ImmersiveHelper.enableImmersiveMode(window)
            }
        }

        // Initial window state: a translucent status bar with a fullscreen layout.
        ImmersiveHelper.setTranslucentFlag(true, window)
        ImmersiveHelper.enableFullscreenLayout(window)
    }

    fun installApp(holder: AppGridHolder) {
        // The static ProgressDialog.show already displays the dialog; the final true makes it
        // indeterminate.
        val progressDialog = ProgressDialog.show(
            this, null,
            getString(R.string.install_waiting_tips), true
        )
        progressDialog.show()
        ThreadUtils.executeBlock {

            val appItem = holder.appInfo.appItem
            val installResult = VirtualInstaller.install(appItem.apkPath)
            // Stays false when the result is null, so a missing result ends in the failure toast.
            var installed = false
            if (installResult == null) {
                Crashlytics.log(Log.INFO, "cpx", "${appItem.packageName} install result is null")
            } else {
                // As in the add flow, success from the install or a package found installed
                // afterwards both count, and `or` evaluates both sides.
                installed = installResult.isSuccess or VirtualInstaller.isInstalled(appItem.packageName)
                if (installed) {
                    AnalyticsLogger.logItemInstalled(appItem)
                }
                Crashlytics.log(Log.INFO, "cpx",
                        "${appItem.packageName} install result ${installResult.isSuccess}")
            }
            runOnUiThread {
                // If the activity is gone, the red dot stays visible and nothing is opened or shown.
                if (!isDestroyed) {
                    holder.redDot.visibility = View.GONE
                    progressDialog.dismiss()
                    if (installed) {
                        openApp(appItem)
                    } else {
                        showToast(this@HomeActivity, getString(R.string.app_install_failed, appItem.name))
                    }
                }
            }
        }
    }

    // A clone is identified by its package plus cloneCount, sent to LaunchActivity as user_id.
    // Each open also increments the click count used by the grade prompt.
    fun openApp(data: AppItem) {
        GradePrompter.incrementClickCount()
        AnalyticsLogger.logItemSelected(data)
        val intent = Intent(this, LaunchActivity::class.java)
        intent.putExtra("package_name", data.packageName)
        intent.putExtra("user_id", data.cloneCount)
        intent.putExtra("app_name", data.name)
        startActivity(intent)
    }

    private fun loadInterstitialAd() {
        // A loaded interstitial is shown as soon as it arrives.
        AdLoader.instance.loadInterstitial(this, object : AdListener {
            override fun onAdLoaded(ads: Any) {
                try {
                    // Two ad types are handled; recordShown runs even if the object matches
                    // neither type.
                    if (ads is InterstitialAd) {
                        ads.show()
                    }
                    if (ads is com.facebook.ads.InterstitialAd) {
                        ads.show()
                    }
                    AdLoader.instance.recordShown()
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }
            }

            // Failures are ignored, so no ad is shown and nothing is retried.
            override fun onAdFailed(errorCode: Int, errorMsg: String) {

            }

        })
    }

    private fun loadBannerAd() {
        AdLoader.instance.loadBanner(this, object : AdListener {
            override fun onAdLoaded(ads: Any) {
                // Inserted 300 ms after loading rather than immediately.
                handler.postDelayed({
                    val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.gravity = Gravity.CENTER
                    // The loaded object must be a View. A view can have only one parent, so it is
                    // detached from any earlier container before it is added, which keeps addView
                    // from throwing.
                    val view = ads as View
                    if (view.parent != null) {
                        (view.parent as ViewGroup).removeView(view)
                    }
                    ads_banner.addView(ads, lp)
                    // The area around the banner becomes visible only once a banner has been
                    // added.
                    ff_ads_guide.visibility = View.VISIBLE
                }, 300)
            }

            override fun onAdFailed(errorCode: Int, errorMsg: String) {
            }
        })
    }

    private fun setupIndicatorLayout() {
        // The top margin is three 96 dp rows plus 90 dp. At density 2.0, if dpToPx returns 192 and
        // 180, that is 192 × 3 + 180 = 756 px.
        indicator.let {
            (it.layoutParams as RelativeLayout.LayoutParams)
                    .topMargin = dpToPx(this, 96F) * 3 + dpToPx(this, 90F)
            // Assigning layoutParams again makes the view re-layout with the new margin.
            indicator.layoutParams = it.layoutParams
        }
    }

    private fun setupScrollLayout() {
        // The scroll layout cannot be moved beyond a minimum offset of 80 dp.
        scrollLayout.setMinOffset(dpToPx(this, 80F))
    }

    // If the activity is already running, a shortcut tap arrives here instead of in onCreate.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleShortcutIntent(intent)
    }

    fun handleShortcutIntent(intent: Intent?) {
        // Acts only when from_shortcut is true. Missing extras default to 0 for the ints and null
        // for the strings.
        if (intent != null) {
            val isShortcut = intent.getBooleanExtra("from_shortcut", false)
            if (isShortcut) {
                val userId = intent.getIntExtra("app_user_id", 0)
                val appName = intent.getStringExtra("app_name")
                val appRawName = intent.getStringExtra("app_raw_name")
                val packageName = intent.getStringExtra("app_package_name")
                val id = intent.getIntExtra("app_id", 0)
                AnalyticsLogger.logShortcutOpened(appRawName, packageName)
                // The extras are forwarded under the key names openApp uses (app_user_id becomes
                // user_id), so LaunchActivity receives the same data from both paths.
                val launchIntent = Intent(this, LaunchActivity::class.java)
                launchIntent.putExtra("package_name", packageName)
                launchIntent.putExtra("user_id", userId)
                launchIntent.putExtra("app_name", appName)
                startActivity(launchIntent)
                // The home screen is finished, so returning from the launched app does not land on
                // it.
                finish()
            }
        }
    }

    fun setupMenu() {
        // The saved state is applied before the change listener is attached, so restoring it does
        // not write the preference back. The default is on.
        switch_clear.isChecked = PreferenceStore.getBoolean("switch_clear", true)
        if (switch_clear.isChecked) {
            btn_clear.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the button's layout space, so nearby views do not shift when the
            // option is switched off.
            btn_clear.visibility = View.INVISIBLE
        }
        menu_clear_white_list.setOnClickListener {
            val intent = Intent(this@HomeActivity, WhiteListActivity::class.java)
            startActivity(intent)
        }

        menu_feedback.setOnClickListener {
            val intent = Intent(this@HomeActivity, FeedbackActivity::class.java)
            startActivity(intent)
        }
        menu_clear_switch.setOnClickListener {
            // Toggling the switch fires the change listener below, which updates the button and
            // saves the preference.
            switch_clear.toggle()
        }

        menu_praise.setOnClickListener {
            // Passing true skips the GradePrompter check, so the menu always opens the grade
            // dialog.
            showGradeIfNeeded(true)
        }

        menu_about.setOnClickListener {
            val intent = Intent(this@HomeActivity, AboutUsActivity::class.java)
            startActivity(intent)
        }
        switch_clear.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                btn_clear.visibility = View.VISIBLE
            } else {
                btn_clear.visibility = View.INVISIBLE
            }
            PreferenceStore.putBoolean("switch_clear", isChecked)
        }
    }

    private fun showUpdateDialog() {
        // When the config forces the upgrade, the prompt has no dismiss button and cannot be
        // cancelled.
        if (UpdatePromptPolicy.isAdEnabled())
            // These changes are made on the lazily built dialog, so they stay in effect for any
            // later show.
            updateDialog.hideNegativeButton()
        updateDialog.setCancelable(!UpdatePromptPolicy.isAdEnabled())
        updateDialog.show()
    }

    private fun showGradeIfNeeded(force: Boolean = false) {
        // `or` evaluates shouldShowGrade even when force is true.
        if (GradePrompter.shouldShowGrade or force) {
            gradeDialog.show()
        }
    }

    fun showActionGuide() {
        if (!PreferenceStore.getBoolean("show_action_guide", false)) {
            // The popup appears 500 ms later.
            handler.postDelayed({
                try {
                    actionGuide = GuidePopup(this)
                    // The popup's finish callback clears the field, so onBackPressed stops routing
                    // Back to it.
                    actionGuide!!.show( viewpager, ll_action_view, btn_clear) {
                        actionGuide = null
                    }
                    // The flag is written only after show returns without an exception; after a
                    // failure, the guide is tried again on a later resume.
                    PreferenceStore.putBoolean("show_action_guide", true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Crashlytics.logException(e)
                }
            },500 )
        }

    }

    override fun onBackPressed() {
        // While the guide is showing, Back steps through it. advance returning true consumes the
        // press; false clears the guide and lets the normal Back handling run.
        if (actionGuide?.isShowing == true) {
            if (actionGuide!!.advance()) {
                return
            } else {
                actionGuide = null
            }
        }
        super.onBackPressed()
    }

    fun shareApp() {
        // The share text includes a store link built from this app's package name.
        val text = getString(R.string.share_text,
                "https://play.google.com/store/apps/details?id=${packageName}")
        ShareHelper.shareText(this, "share", text)
    }

    fun showNotSupportedDialog() {
        // Builder.show() already displays the dialog. Dismissing it by any means finishes the
        // activity, which ends the x86 path.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.no_support_title))
            .setMessage(getString(R.string.not_support_message))
            .setPositiveButton(getString(R.string.not_support_confirm), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() } )
            .show()
        dialog.setOnDismissListener {
            finish()
        }
        dialog.show()
    }
    override fun onRestart() {
        super.onRestart()
        // The flag is consumed once, so each pending refresh brings at most one more interstitial
        // request, when the user returns.
        if (AppListManager.pendingRefresh) {
            AppListManager.pendingRefresh = false
            loadInterstitialAd()
        }
    }

    override fun onResume() {
        super.onResume()
        // Skipped on x86 because onCreate never built the views.
        if (CpuArchChecker.isX86Device) return
        AdLoader.instance.onResume(this)
        // `and` evaluates both checks. An update prompt, when due, replaces the guide and grade
        // prompts for this resume, and its time is recorded so the next prompt waits until it is
        // due again.
        if (UpdatePromptPolicy.needsUpgrade() and UpdatePromptPolicy.isDueForPrompt()) {
            showUpdateDialog()
            UpdatePromptPolicy.recordPromptTime()
        } else {
            showUserGuideIfNeeded()
            showGradeIfNeeded()
        }
    }

    fun showUserGuideIfNeeded() {
        // Treated as a new user until the preference is written as false. The first open is
        // recorded before the guide starts.
        if (PreferenceStore.getBoolean("is_new_user", true)) {
            GradePrompter.recordFirstOpen()
            startActivity(Intent(this, UserGuideActivity::class.java))
        } else {
            showActionGuide()
        }
    }
}
