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
fun showToast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, message, duration).show()
}
