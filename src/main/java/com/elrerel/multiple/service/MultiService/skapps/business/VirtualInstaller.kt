/*
 * Wraps VirtualCore, VActivityManager and VUserManager calls that install, remove and launch
 * packages inside the virtual environment for numbered users. prepareUserId asks AppInfoDao for a
 * user id. For any non-zero id it creates that virtual user if missing and installs the package
 * into it, so the returned id can then go to launchApp or startProcess. isInstalledForUser first
 * checks that the package exists on the device and has a stored app id for the user, and it
 * creates the user record as a side effect of a true answer.
 */
package com.elrerel.multiple.service.MultiService.skapps.business

import android.content.pm.PackageManager
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.db.AppInfoDao
import com.welen.virtual.client.core.VirtualCore
import com.welen.virtual.client.ipc.VActivityManager
import com.welen.virtual.os.VUserManager
import com.welen.virtual.remote.InstallResult

object VirtualInstaller {

    fun install(apkPath: String): InstallResult {
        // install flags
        return VirtualCore.get().installPackage(apkPath, 36)
    }

    fun isInstalled(packageName: String): Boolean {
        return VirtualCore.get().isAppInstalled(packageName)
    }

    fun installForUser(userId: Int, packageName: String): Boolean {
        return VirtualCore.get().installPackageAsUser(userId, packageName)
    }


    fun uninstallForUser(packageName: String, userId: Int): Boolean {
        return VirtualCore.get().uninstallPackageAsUser(
                packageName,
                userId)
    }

    fun uninstall(packageName: String): Boolean {
        return VirtualCore.get().uninstallPackage(packageName)
    }

    /**
     * Returns false and logs to Crashlytics when the package has no launch intent for that user.
     * Otherwise it attaches uiCallback to the intent, starts it and returns true without waiting
     * for the activity to appear.
     */
    fun launchApp(packageName: String, userId: Int, uiCallback: VirtualCore.UiCallback?): Boolean {
        val launch = VirtualCore.get().getLaunchIntent(packageName, userId)
        return if (launch != null) {
            VirtualCore.get().setUiCallback(launch, uiCallback)
            VActivityManager.get().startActivity(launch, userId)
            true
        } else {
            Crashlytics.log(Log.INFO, "cpx", "$packageName has't preloadApplication intent.")
            false
        }
    }

    /**
     * A user id of 0 is returned as is. Any other id makes sure that user exists, then installs the
     * package for it before returning the id.
     */
    fun prepareUserId(packageName: String): Int {
        // The id that findFirstGapVersion returns for this package is used directly as the virtual
        // user id.
        var userId = AppInfoDao.findFirstGapVersion(packageName)
        if (userId != 0) {
            if (VUserManager.get().getUserInfo(userId) == null) {
                // user flags
                VUserManager.get().createUserByUserId("user$userId", userId, 19)
            }
            // The result is not checked, so the id is returned whether or not the per-user install
            // succeeded.
            installForUser(userId, packageName)
        }
        return userId
    }

    fun startProcess(packageName: String, userId: Int) {
        VActivityManager.get().initProcess(packageName, VirtualCore.get().getLaunchProcessName(packageName, userId), userId)
    }

    /**
     * A NameNotFoundException from the host package manager is logged to Crashlytics and gives
     * false.
     */
    fun isInstalledForUser(packageName: String, userId: Int): Boolean {
        val packageManager = App.instance.packageManager
        try {
            // Throws NameNotFoundException when the package is not installed on the device itself,
            // which jumps to the catch.
            packageManager.getPackageInfo(packageName, 0)
            val appId = AppInfoDao.findAppId(packageName, userId)
            // -1 means that no app id is stored for this package and user.
            if (appId == -1) {
                return false
            } else {
                if (VUserManager.get().getUserInfo(userId) == null) {
                    VUserManager.get().createUserByUserId("user$userId", userId, 19)
                }
                return true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Crashlytics.logException(e)
        }
        return false
    }
}
