/*
 * Creates and removes home-screen shortcuts that reopen HomeActivity for a given app item. Every
 * shortcut intent carries the same extras (from_shortcut, id, package, cloneCount, name and raw
 * name) so the launched screen can tell which item is meant. Legacy launchers are reached through
 * the INSTALL_SHORTCUT and UNINSTALL_SHORTCUT broadcasts, and Android O and later through
 * ShortcutManager pinning. Icons can first be scaled to the launcher's icon size.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import android.support.annotation.RequiresApi
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.activity.HomeActivity
import com.elrerel.multiple.service.MultiService.skapps.business.ActionBarController
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem

object ShortcutHelper {

    /**
     * 构造分身应用快捷方式的启动 Intent
     *
     * @param appItem 应用item
     * @return Intent
     */
    fun buildLaunchIntent(appItem: AppItem): Intent {
        // ACTION_MAIN with CATEGORY_LAUNCHER, but the explicit class below makes it always target
        // HomeActivity in this app.
        val shortcutIntent = Intent(Intent.ACTION_MAIN)
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        shortcutIntent.setClass(App.instance.applicationContext, HomeActivity::class.java)
        shortcutIntent.putExtra("from_shortcut", true)

        shortcutIntent.putExtra("app_id", appItem.id)
        shortcutIntent.putExtra("app_package_name", appItem.packageName)
        // The key app_user_id holds cloneCount, so readers of this extra get the clone count under
        // that name.
        shortcutIntent.putExtra("app_user_id", appItem.cloneCount)

        shortcutIntent.putExtra("app_name", appItem.name)
        shortcutIntent.putExtra("app_raw_name", appItem.rawName)

        // NEW_TASK lets the intent be started from a context outside any activity task.
        shortcutIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK

        return shortcutIntent
    }

    fun installShortcut(intent: Intent, iconText: String, bitmap: Bitmap, duplicate: Boolean = false, forceScale: Boolean = false) {
        // sendBroadcast returns no result, so the caller cannot tell whether a shortcut was
        // created.
        val addShortcut = Intent("com.android.launcher.action.INSTALL_SHORTCUT")

        // set name
        addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, iconText)
        if (forceScale) {
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, ShortcutHelper.scaleIcon(bitmap))
        } else {
            addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap)
        }

        // Duplicated?
        addShortcut.putExtra("duplicate", duplicate)

        // set intent
        addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent)

        // Send broadcast
        App.instance.applicationContext.sendBroadcast(addShortcut)
    }

    private fun scaleIcon(iconBitmap: Bitmap): Bitmap {
        // Uses the larger of the platform app_icon_size and the launcher's large icon size. For
        // example, 144 px and 192 px give a 192×192 bitmap; below Honeycomb the launcher size
        // counts as 0, so 144 is used.
        val defSize = App.instance.applicationContext.resources.getDimension(android.R.dimen.app_icon_size).toInt()
        var iconSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) launcherIconSize else 0
        if (iconSize <= defSize) {
            iconSize = defSize
        }

        // Output is square with filtering off, so a non-square source is stretched and enlargement
        // is pixelated rather than smoothed.
        return Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, false)
    }

    @get:TargetApi(11)
    private val launcherIconSize: Int
        get() = (App.instance.applicationContext
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getLauncherLargeIconSize()

    /**
     * Requests pinning a shortcut for the given app on the home screen.
     *
     * @param context The context to use.
     * @param appItem The app the shortcut launches.
     * @param forceScale Whether the icon is scaled to the launcher icon size.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun pinShortcut(
            context: Context,
            appItem: AppItem,
            forceScale: Boolean = false
    ) {

        // Check if pinning shortcuts is supported.
        val shortcutManager = context
                .getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
        // Returns with no feedback when the launcher cannot pin shortcuts.
        if (!shortcutManager.isRequestPinShortcutSupported) {
            return
        }

        // Carries the same extras as buildLaunchIntent, but without CATEGORY_LAUNCHER or the
        // NEW_TASK flag.
        val localIntent = Intent(context, HomeActivity::class.java)
        localIntent.action = Intent.ACTION_MAIN
        localIntent.putExtra("from_shortcut", true)

        localIntent.putExtra("app_id", appItem.id)
        localIntent.putExtra("app_package_name", appItem.packageName)
        localIntent.putExtra("app_user_id", appItem.cloneCount)

        localIntent.putExtra("app_name", appItem.name)
        localIntent.putExtra("app_raw_name", appItem.rawName)


        val iconBitmap: Bitmap
        // set icon
        if (forceScale) {
            // ActionBarController.instance.bitmap must already be set, otherwise the !! throws
            // before any request is made.
            iconBitmap = ShortcutHelper.scaleIcon(ActionBarController.instance.bitmap!!)
        } else {
            iconBitmap = ActionBarController.instance.bitmap!!
        }

        val appTitle = appItem.name
        // The shortcut id is packageName followed by cloneCount, for example com.example.app and 2
        // give com.example.app2, so each clone gets its own id.
        val pinShortcutInfo = ShortcutInfo.Builder(
                context, appItem.packageName + appItem.cloneCount)
                .setIcon(Icon.createWithBitmap(iconBitmap))
                .setShortLabel(appTitle)
                .setIntent(localIntent)
                .build()

        // The empty intent means the pin result broadcast carries no action; immutable, so the
        // launcher cannot fill one in.
        val broadcast = PendingIntent.getBroadcast(
                context, /* request code */
                0,
                Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Asks the launcher to show its pin confirmation; any result goes only to the empty
        // broadcast above.
        shortcutManager.requestPinShortcut(pinShortcutInfo,
                broadcast.intentSender)
    }

    // 删除快捷方式
    fun uninstallShortcut(iconText: String, appItem: AppItem) {

        val context = App.instance.getApplicationContext()
        val intent = Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")

        // The same launch intent, extras and flags included, that installShortcut was given,
        // so the launcher finds the shortcut.
        val shortcutIntent = buildLaunchIntent(appItem)

        // Pass the same iconText used at install, together with the launch intent rebuilt for the
        // same item.
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, iconText)
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
        // Like installShortcut, this broadcast reports no result.
        context.sendBroadcast(intent)

    }

}
