/*
 * Backs one page of the app grid. It holds that page's items and builds views from layout_app_item
 * with an AppGridHolder cached in each view's tag. Drag moves and swaps go to AppListManager with
 * the list and the page index, and the page is redrawn right after each one.
 */
package com.elrerel.multiple.service.MultiService.skapps.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.items.ItemWrapper
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.Position
import com.elrerel.multiple.service.MultiService.skapps.view.gridview.StableIdAdapter

class AppGridAdapter(
        private var apps: MutableList<ItemWrapper>,
        private val columns: Int,
        private val page: Int) : StableIdAdapter<ItemWrapper>() {

    private val inflater: LayoutInflater = LayoutInflater.from(App.instance)

    init {
        initItems()
    }

    /**
     * Returns the columns value passed by the pager, not the number of items; getCount gives that.
     */
    override fun itemCount(): Int {
        return columns
    }

    /**
     * Spacer entries cannot be dragged; every other entry can.
     */
    override fun isDraggable(position: Int): Boolean {
        return !getAppInfo(position).isSpacer
    }

    override fun isRemovable(position: Int): Boolean {
        return true
    }

    /**
     * The list and this page's index go to AppListManager.moveItem, and the Position it returns,
     * possibly null, goes back to the caller after the page is redrawn.
     */
    override fun computeTarget(from: Int, to: Int): Position? {
        val target = AppListManager.moveItem(from,to,apps,page)
        notifyDataSetChanged()
        return target
    }

    override fun swapItems(from: Int, to: Int) {
        AppListManager.swapItems(from, to,apps, page)
        notifyDataSetChanged()
    }


    /**
     * Passes the items to assignIds from StableIdAdapter; it runs once, from init.
     */
    private fun initItems() {
        assignIds(apps)
    }

    fun getAppInfo(position: Int): ItemWrapper {
        return apps[position]
    }

    override fun getItem(i: Int): Any {
        return getAppInfo(i)
    }

    override fun getCount(): Int {
        return apps.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view = convertView
        // A view is inflated only when there is none to reuse, and its holder is kept in the tag
        // so a recycled view reuses the same holder.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_app_item, parent, false)
            view!!.tag = AppGridHolder(view)
        }
        val holder = view.tag as AppGridHolder
        val infoEx = getAppInfo(position)
        holder.bind(infoEx)
        return view
    }
}
