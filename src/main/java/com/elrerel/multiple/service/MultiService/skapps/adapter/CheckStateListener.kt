/*
 * Callback for a row's new checked state and the list size.
 */
package com.elrerel.multiple.service.MultiService.skapps.adapter

interface CheckStateListener {
    fun onCheckStateChanged(isChecked:Boolean, total:Int)
}
