/*
 * Lists the distinct apps from AppInfoDao as whitelist rows. Each new holder gets the map from
 * AppListManager.whiteList, so ticking a row edits that map directly.
 */
package com.elrerel.multiple.service.MultiService.skapps.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.db.AppInfoDao

class WhiteListAdapter(context: Context) : RecyclerView.Adapter<WhiteListHolder>() {

    /**
     * Loaded from the database once, at construction.
     */
    private val items = AppInfoDao.getDistinctApps()
    private val inflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: WhiteListHolder, position: Int) {
        // Positions come from the range that getItemCount reports, so items[position] stays in
        // bounds.
        val whiteListItem = items[position]
        holder.bind(whiteListItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WhiteListHolder {
        // With attachToRoot false, the row takes its layout params from the RecyclerView but is
        // not attached here.
        val inflate = inflater.inflate(R.layout.item_white_list,parent,false)
        // Checkbox changes in each holder add to or remove from this map.
        val whiteList = AppListManager.whiteList
        return WhiteListHolder(inflate,whiteList)
    }

    override fun getItemCount(): Int = items.size
}
