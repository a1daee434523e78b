/*
 * Wraps an Item so it can be replaced in place by a SpacerItem at the same position. Binding and
 * position are forwarded to whichever item it currently holds.
 */
package com.elrerel.multiple.service.MultiService.skapps.items

import com.elrerel.multiple.service.MultiService.skapps.adapter.AppGridHolder

class ItemWrapper(base: Item) : Item {

    private var wrapped: Item = base

    override var position: Int
        get() = wrapped.position
        set(p) {
            wrapped.position = p
        }

    /**
     * The cast throws once the wrapped item is a SpacerItem.
     */
    val id: Int
        get() = (wrapped as BaseItem).id

    val isSpacer: Boolean
        get() = wrapped is SpacerItem

    val isAppItem: Boolean
        get() = wrapped is AppItem

    /**
     * Check isAppItem first, because the cast throws for any other wrapped type.
     */
    val appItem: AppItem
        get() = wrapped as AppItem

    fun convertToSpacer() {
        wrapped = SpacerItem(wrapped.position)
    }

    override fun bindView(holder: AppGridHolder) {
        wrapped.bindView(holder)
    }
}
