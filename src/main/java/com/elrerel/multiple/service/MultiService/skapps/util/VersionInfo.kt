/*
 * Looks up an installed package's version code or version name through PackageManager. It returns
 * -1 or an empty string when the lookup fails, for example for a package that is not installed.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

import com.elrerel.multiple.service.MultiService.skapps.App

object VersionInfo {

    fun getVersionCode(packageName: String): Int {
        try {
            val info = App.instance.packageManager
                .getPackageInfo(packageName, 0)
            return info.versionCode
        } catch (e: Throwable) {
            e.printStackTrace()
            return -1
        }
    }

    fun getVersionName(packageName: String): String {
        try {
            val info = App.instance.packageManager
                .getPackageInfo(packageName, 0)
            return info.versionName
        } catch (e: Throwable) {
            e.printStackTrace()
            return ""
        }
    }

}
