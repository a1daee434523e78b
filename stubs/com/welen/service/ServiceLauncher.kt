// Stand-in for the welen service-launcher library (not served by any registry): starts the
// app's named service.
package com.welen.service

import android.content.Context
import android.content.Intent
import android.util.Log

object ServiceLauncher {
    /** Starts [serviceClassName]; [foreground] and [keepAlive] are accepted but not used. */
    @JvmStatic
    fun init(context: Context, serviceClassName: String, foreground: Boolean, keepAlive: Boolean) {
        try {
            context.startService(Intent().setClassName(context, serviceClassName))
        } catch (e: IllegalStateException) {
            Log.w("ServiceLauncher", "cannot start $serviceClassName", e) // background start refused
        }
    }
}
