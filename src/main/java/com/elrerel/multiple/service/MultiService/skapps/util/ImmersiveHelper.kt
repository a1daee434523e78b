/*
 * Adjusts a window's system bars. Two methods replace the decor view's system UI visibility flags,
 * and one toggles translucent status through the window's layout parameters.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

import android.annotation.TargetApi
import android.view.View
import android.view.Window
import android.view.WindowManager

object ImmersiveHelper {

    fun enableImmersiveMode(window: Window) {
        val decorView = window.getDecorView()
        // Hides the status bar; setSystemUiVisibility replaces earlier flags, including those set
        // by enableFullscreenLayout.
        val visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.setSystemUiVisibility(visibility)
    }

    fun enableFullscreenLayout(window: Window) {
        val decorView = window.getDecorView()
        // Lets content lay out behind the status bar without hiding it.
        val visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.setSystemUiVisibility(visibility)
    }

    @TargetApi(19)
    fun setTranslucentFlag(on: Boolean, window: Window) {
        val winParams = window.getAttributes()
        val bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        // Writes the params back so the window applies them; only the translucent-status bit
        // differs, and every other flag is kept.
        window.setAttributes(winParams)
    }
}
