/*
 * Shows one local app row and turns a tap anywhere on the row into a checkbox toggle, writing the
 * new state back to the LocalAppInfo and reporting it to the CheckStateListener.
 */
package com.elrerel.multiple.service.MultiService.skapps.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.items.LocalAppInfo

class AppListHolder(rootView:View):RecyclerView.ViewHolder(rootView){
    private val appName:TextView = rootView.findViewById(R.id.tv_app_name)
    private val appIcon:ImageView = rootView.findViewById(R.id.img_app_icon)
    val appCheckBox: CheckBox = rootView.findViewById(R.id.ck_select_app)

    fun bind(appInfo:LocalAppInfo,listener: CheckStateListener,total:Int){
        appName.text = appInfo.appName
        // State is read from appInfo on every bind, so a recycled row shows the current app's
        // choice.
        appCheckBox.isChecked = appInfo.checked
        itemView.isSelected = appInfo.checked
        appIcon.setImageDrawable(appInfo.drawable)
        // The click listener is replaced on each bind, so it acts on the item now bound; total is
        // the list size from the adapter.
        itemView.setOnClickListener {
            appCheckBox.toggle()
            appInfo.checked = appCheckBox.isChecked
            itemView.isSelected = appInfo.checked
            listener.onCheckStateChanged(appCheckBox.isChecked, total)
        }
    }
}
