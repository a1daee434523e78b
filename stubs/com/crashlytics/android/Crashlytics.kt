// Stand-in for Crashlytics (a crash-reporting service not served by any registry): writes the
// reports to the device log under the tag "Crashlytics".
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    private const val TAG = "Crashlytics"

    @JvmStatic
    fun logException(e: Throwable?) {
        Log.e(TAG, "non-fatal", e)
    }

    @JvmStatic
    fun log(priority: Int, tag: String, msg: String) {
        Log.println(priority, TAG, "$tag: $msg")
    }
}
