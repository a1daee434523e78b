/*
 * Reorders items in lists and reports view centers, taken from hit rects in the parent's
 * coordinates.
 */
package com.elrerel.multiple.service.MultiService.skapps.view.gridview

import android.graphics.Rect
import android.view.View

object ListHelper {

    /**
     * The items in between shift: moving 0 to 2 in [a, b, c, d] gives [b, c, a, d].
     */
    fun <T> moveItem(list: MutableList<T>, fromPosition: Int, toPosition: Int) {
        val item = list.removeAt(fromPosition)
        list.add(toPosition, item)
    }

    /**
     * Only the two slots change: swapping 0 and 2 in [a, b, c, d] gives [c, b, a, d].
     */
    fun <T> swapItems(list: MutableList<T>, fromPosition: Int, toPosition: Int) {
        val itemA = list[fromPosition]
        val itemB = list[toPosition]
        list[toPosition] = itemA
        list[fromPosition] = itemB
    }

    fun centerXOf(view: View): Float {
        val rect = Rect()
        view.getHitRect(rect)
        return rect.centerX().toFloat()
    }

    fun centerYOf(view: View): Float {
        val rect = Rect()
        view.getHitRect(rect)
        return rect.centerY().toFloat()
    }
}
