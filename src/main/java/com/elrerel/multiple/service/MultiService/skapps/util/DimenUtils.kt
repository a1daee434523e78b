/*
 * Pixel-size helpers: the system status bar height, looked up by resource name through the App
 * instance, and a rounded dp-to-px conversion.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

import android.content.Context

import com.elrerel.multiple.service.MultiService.skapps.App

object DimenUtils {
    fun getStatusBarHeight(ignoreStatusBar: Boolean): Int {
        var result = 0
        if (!ignoreStatusBar) {
            val resourceId = App.instance.resources.getIdentifier("status_bar_height", "dimen", "android")
            // getIdentifier returns 0 when no such dimen exists, so result stays 0, as it does
            // when ignoreStatusBar is true.
            if (resourceId > 0) {
                result = App.instance.resources.getDimensionPixelSize(resourceId)
            }
        }
        return result
    }
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel: 9 dp at density 2.75 is 24.75,
        // then 25.25, so 25.
        return (dp * scale + 0.5f).toInt()
    }
}
