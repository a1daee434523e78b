/*
 * Service that cannot be bound; each start command calls DaemonService.startup with itself and
 * returns START_STICKY, so the system recreates the service after killing it.
 */
package com.elrerel.multiple.service.MultiService.skapps.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.welen.virtual.client.stub.DaemonService

class MultiService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DaemonService.startup(this)
        return Service.START_STICKY
    }
}
