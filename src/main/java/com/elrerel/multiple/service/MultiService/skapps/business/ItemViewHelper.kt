/*
 * Keeps a root view's on-screen bounds in rect and marks its icon and name selected together.
 */
package com.elrerel.multiple.service.MultiService.skapps.business

import android.graphics.Rect
import android.view.View

class ItemViewHelper(
    private val rootView: View,
    private val icon: View,
    private val name: View
) {

    val rect = Rect()

    fun updateRect() {
        // Refill rect before reading it, since the bounds change when the view moves.
        rootView.getGlobalVisibleRect(rect)
    }

    fun setSelected(selected: Boolean) {
        icon.isSelected = selected
        name.isSelected = selected
    }
}
