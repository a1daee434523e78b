/*
 * Holds one app's grid data, filled from a LocalAppInfo, and draws it into an AppGridHolder.
 * bindView first shows the cached drawable, a clone badge and a red selection dot. Then, if
 * iconPath names an existing file, Glide loads that file into the icon instead, with the launcher
 * icon as placeholder and error image.
 */
package com.elrerel.multiple.service.MultiService.skapps.items

import android.text.TextUtils
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.adapter.AppGridHolder
import java.io.File

class AppItem() : BaseItem() {
    var isSelected = false

    var iconPath: String? = null
    /**
     * apkPath, packageName and rawName throw if read on an item made with the no-arg constructor
     * before they are assigned.
     */
    lateinit var apkPath: String
    lateinit var packageName: String
    var cloneCount = 0
    var versionName: String? = ""
    var versionCode = 0
    lateinit var rawName: String

    constructor(localAppInfo: LocalAppInfo) : this() {
        apkPath = localAppInfo.apkPath
        packageName = localAppInfo.packageName
        name = localAppInfo.appName
        // rawName keeps the app label apart from name, which BaseItem leaves open to change.
        rawName = localAppInfo.appName
        icon = localAppInfo.drawable
        versionCode = localAppInfo.versionCode
        versionName = localAppInfo.versionName
    }

    override fun bindView(holder: AppGridHolder) {
        holder.rootView.visibility = View.VISIBLE
        holder.label.text = name
        // Cancels a pending icon load left from the item this holder showed before.
        Glide.with(App.instance).clear(holder.icon)
        holder.icon.setImageDrawable(icon)
        // A zero count clears the badge, while a count of 2 shows "clone 2".
        if (cloneCount == 0) {
            holder.icon.setDesc(null)
        } else {
            holder.icon.setDesc("clone $cloneCount")
        }
        if (isSelected) {
            holder.redDot.setVisibility(View.VISIBLE)
        } else {
            holder.redDot.setVisibility(View.GONE)
        }
        // If iconPath is null, empty or missing on disk, the drawable set above stays.
        if (!TextUtils.isEmpty(iconPath)) {
            val file = File(iconPath!!)
            if (file.exists()) {
                Glide.with(App.instance).load(file)
                        .apply(RequestOptions.placeholderOf(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher))
                        .into(holder.icon)
            }
        }
    }
}
