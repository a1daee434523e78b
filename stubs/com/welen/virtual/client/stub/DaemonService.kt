// Stand-in for the virtual engine's DaemonService (a host program not served by any registry):
// a sticky service that keeps the host process alive.
package com.welen.virtual.client.stub

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class DaemonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    companion object {
        @JvmStatic
        fun startup(context: Context) {
            context.startService(Intent(context, DaemonService::class.java))
        }
    }
}
