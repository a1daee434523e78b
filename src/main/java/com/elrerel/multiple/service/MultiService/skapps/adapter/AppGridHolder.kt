/*
 * Holds the three child views of one grid cell so they are looked up once per inflated view.
 * AppGridAdapter keeps it in the view's tag and calls bind on every getView.
 */
package com.elrerel.multiple.service.MultiService.skapps.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.items.ItemWrapper
import com.elrerel.multiple.service.MultiService.skapps.view.CustomImageView

class AppGridHolder(val rootView: View){
    val label: TextView = rootView.findViewById(R.id.tv_app_name)
    val icon: CustomImageView = rootView.findViewById(R.id.img_app_icon)
    val redDot: ImageView = rootView.findViewById(R.id.img_red)
    /**
     * Set only by bind. Reading it before the first bind throws.
     */
    lateinit var appInfo: ItemWrapper
    /**
     * The wrapper fills the views itself. The holder keeps the last bound item in appInfo.
     */
    fun bind(data: ItemWrapper){
        appInfo = data
        appInfo.bindView(this)
    }

}
