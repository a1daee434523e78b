package com.elrerel.multiple.service.MultiService.skapps.extension

import android.content.Context
import android.widget.Toast

/**
 * 展示一个toast
 *
 * @param context Context
 * @param message String
 * @param duration Int
 */
fun showToast(context: Context, message: String, duration: Int = 0) {
    // Default duration 0 is Toast.LENGTH_SHORT.
    Toast.makeText(context, message, duration).show()
}
