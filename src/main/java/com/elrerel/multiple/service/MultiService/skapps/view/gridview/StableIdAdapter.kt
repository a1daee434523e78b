/*
 * Gives items fixed integer ids, counted up from zero as subclasses call assignId, and reports ids
 * as stable.
 */
package com.elrerel.multiple.service.MultiService.skapps.view.gridview

import android.widget.BaseAdapter

abstract class StableIdAdapter<T> : BaseAdapter(), DragAdapterCallback {
    private val idMap: HashMap<T, Int>
    private var nextId = 0

    init {
        idMap = HashMap()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Ids are never reused; equal items share one key, so a later call overwrites the earlier id.
     */
    protected fun assignId(obj: T) {
        val newId: Int = nextId++
        idMap[obj] = newId
    }

    protected fun assignIds(items: List<T>) {
        for (obj in items) {
            assignId(obj)
        }
    }

    /**
     * Returns -1 for positions past the map's size or for items never given an id.
     */
    override fun getItemId(position: Int): Long {
        if (position < 0 || position >= idMap.size) {
            return missingId.toLong()
        }
        val id = idMap[getItem(position) as T]
        return (id ?: missingId).toLong()
    }

    companion object {
        val missingId = -1
    }
}
