/*
 * Lets a drag grid ask for the item count and per-position drag and remove rules, swap items, and
 * compute a move target.
 */
package com.elrerel.multiple.service.MultiService.skapps.view.gridview

interface DragAdapterCallback {
    fun itemCount(): Int
    fun isDraggable(position: Int): Boolean
    fun isRemovable(position: Int): Boolean
    fun swapItems(fromPosition: Int, toPosition: Int)
    fun computeTarget(fromPosition: Int, toPosition: Int): Position?
}
