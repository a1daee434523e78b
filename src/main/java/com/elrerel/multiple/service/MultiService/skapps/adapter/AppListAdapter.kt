/*
 * Feeds a RecyclerView of local apps: it inflates item_add_app rows into AppListHolder and binds
 * each to its LocalAppInfo with the shared listener and the list size.
 */
package com.elrerel.multiple.service.MultiService.skapps.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.items.LocalAppInfo

class AppListAdapter(private val context:Context, private val localApps:List<LocalAppInfo>) : RecyclerView.Adapter<AppListHolder>(){
    /**
     * Must be set before the first bind, since onBindViewHolder reads it; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: CheckStateListener

    override fun onBindViewHolder(holder: AppListHolder, position: Int) {
        val app = localApps[position]
        holder.bind(app,listener,itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppListHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.item_add_app,parent,false)
        return AppListHolder(inflate)
    }

    override fun getItemCount(): Int = localApps.size
}
