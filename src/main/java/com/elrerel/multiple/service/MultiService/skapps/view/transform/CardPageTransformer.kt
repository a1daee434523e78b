/*
 * Tilts and shifts ViewPager pages by their offset from the current page. A page one step away is
 * rotated 20 degrees and moved 80 dp sideways and 50 dp down, and pages farther away keep that
 * pose.
 */
package com.elrerel.multiple.service.MultiService.skapps.view.transform

import android.support.v4.view.ViewPager
import android.view.View

import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.util.DimenUtils

class CardPageTransformer : ViewPager.PageTransformer {

    /**
     * Converted to pixels once, when the transformer is created, through the application context.
     */
    private val offsetX = DimenUtils.dpToPx(App.instance.applicationContext, 80F).toFloat()
    private val offsetY = DimenUtils.dpToPx(App.instance.applicationContext, 50F).toFloat()

    override fun transformPage(page: View, position: Float) {
        when {
            position < -1 -> {
                // 正左侧远处
                page.rotation = -20F
                page.translationX = -offsetX
                page.translationY = offsetY
            }
            // Example: position -0.5 gives rotation -10, translationX -40 dp and translationY +25
            // dp, so pages on both sides drop as they move out.
            position <= 0 -> {
                // 左侧
                page.rotation = 20 * position
                page.translationX = offsetX * position
                page.translationY = -offsetY * position
            }
            position <= 1 -> {
                // 右侧
                page.rotation = 20 * position
                page.translationX = offsetX * position
                page.translationY = offsetY * position
            }
            else -> {
                // 正右侧远处
                page.rotation = 20F
                page.translationX = offsetX
                page.translationY = offsetY
            }
        }
    }
}
