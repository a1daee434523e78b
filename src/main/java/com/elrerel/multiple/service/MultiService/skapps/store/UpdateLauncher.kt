package com.elrerel.multiple.service.MultiService.skapps.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.crashlytics.android.Crashlytics

object UpdateLauncher {

    /**
     * Opens this app's store page; a device that can't show it only logs the failure.
     */
    fun openStore(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }
}
