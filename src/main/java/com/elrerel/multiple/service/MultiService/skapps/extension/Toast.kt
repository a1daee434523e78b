package com.elrerel.multiple.service.MultiService.skapps.extension

import android.content.Context
import android.widget.Toast

/**
 * 展示一个toast
 *
 * @receiver Context
 * @param message String
 * @param duration Int
 */
fun Context.showToast(message: String, duration: Int = 0) {
    // Default duration 0 is Toast.LENGTH_SHORT.
    Toast.makeText(this, message, duration).show()
}
