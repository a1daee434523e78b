package com.elrerel.multiple.service.MultiService.skapps.util

import com.elrerel.multiple.service.MultiService.skapps.App

object AppInfoHolder {

    /**
     * Package name of the running application.
     */
    object PackageNameHolder {
        /**
         * Read once on first access, so the App instance must exist by then.
         */
        val packageName = App.instance.packageName
    }
}
