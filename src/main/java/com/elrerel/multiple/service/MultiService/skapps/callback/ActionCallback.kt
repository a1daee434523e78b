/*
 * Callback with a no-argument success notification and a no-argument failure notification.
 */
package com.elrerel.multiple.service.MultiService.skapps.callback

interface ActionCallback {
    fun onSuccess()

    fun onFailure()
}
