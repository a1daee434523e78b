/*
 * Binds one white list row: an icon loaded from a file path, the app name, and a checkbox whose
 * state is read from and written to a shared map keyed by package name. A key being present means
 * checked, and unchecking removes the key.
 */
package com.elrerel.multiple.service.MultiService.skapps.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.items.WhiteListItem
import java.io.File

class WhiteListHolder (itemView: View,var whiteList: HashMap<String, Boolean>) : RecyclerView.ViewHolder(itemView) {
    private val icon: ImageView = itemView.findViewById(R.id.icon)
    private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
    private val nameText: TextView = itemView.findViewById(R.id.name)
    val whiteListTv: TextView = itemView.findViewById(R.id.tv_white_list)
    lateinit var item:WhiteListItem
    fun bind(item: WhiteListItem){
        this.item = item
        // A null or empty path uses the default icon directly; otherwise Glide loads the file and
        // shows the same default while loading and on error.
        if (item.icon.isNullOrEmpty()) {
            icon.setImageResource(R.mipmap.ic_icon_default)
        } else {
            Glide.with(App.instance)
                    .load(File(item.icon))
                    .apply(RequestOptions.placeholderOf(R.mipmap.ic_icon_default).error(R.mipmap.ic_icon_default)).into(icon)
        }
        nameText.text = item.name
        // The listener is replaced before isChecked is set below, so any change that setting fires
        // updates this item's map entry, not the entry of the item a recycled holder showed
        // before.
        checkBox.setOnCheckedChangeListener { _, isCheck ->
            if (isCheck) {
                whiteListTv.visibility = View.VISIBLE
                whiteList[item.packageName] = true
            } else {
                whiteListTv.visibility = View.INVISIBLE
                whiteList.remove(item.packageName)
            }
        }
        checkBox.isChecked = whiteList.containsKey(item.packageName)
        // CompoundButton calls the listener only when the state actually changes, so visibility is
        // also set here for the case where it stays the same.
        if (checkBox.isChecked) {
            whiteListTv.visibility = View.VISIBLE
        } else {
            whiteListTv.visibility = View.INVISIBLE
        }
    }
}
