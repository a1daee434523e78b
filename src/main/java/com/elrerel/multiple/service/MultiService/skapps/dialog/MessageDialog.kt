/*
 * Base for simple prompts whose layout comes from a subclass. Each setter looks up its view by id
 * at call time and fills it. The subclass must therefore set a content view holding those ids
 * first, or the !! on a null lookup throws. The fields cache the views, but every call looks them
 * up again.
 */
package com.elrerel.multiple.service.MultiService.skapps.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem

import java.io.File

open class MessageDialog(context: Context) :
    BaseDialog(context) {
    private var positiveButton: Button? = null
    private var negativeButton: Button? = null
    private var title: TextView? = null
    private var message: TextView? = null
    private var icon: ImageView? = null

    /**
     * For a String argument this overload is chosen over Dialog.setTitle(CharSequence), so the
     * text goes into the layout's title view rather than the window title.
     */
    fun setTitle(text: String) {
        this.title = findViewById(R.id.title)
        this.title!!.setText(text)
    }

    fun setMessage(text: String) {
        this.message = findViewById(R.id.message)
        this.message!!.setText(text)
    }

    fun setPositiveButton(listener: View.OnClickListener) {
        positiveButton = findViewById(R.id.btn_positive)
        positiveButton!!.setOnClickListener(listener)
    }

    /**
     * INVISIBLE keeps the button's space in the layout.
     */
    fun hideNegativeButton() {
        negativeButton = findViewById(R.id.btn_negative)
        negativeButton!!.setVisibility(View.INVISIBLE)
    }

    fun setNegativeButton(listener: View.OnClickListener) {
        negativeButton = findViewById(R.id.btn_negative)
        negativeButton!!.setOnClickListener(listener)
    }

    fun setIcon(appItem: AppItem) {
        icon = findViewById(R.id.icon)
        // Prefers an already loaded drawable and falls back to the default icon when there is
        // neither a drawable nor a path. Otherwise Glide loads the file, showing the default icon
        // while loading and on error.
        if (appItem.icon != null) icon!!.setImageDrawable(appItem.icon) else if (appItem.iconPath.isNullOrEmpty()
        ) icon!!.setImageResource(R.mipmap.ic_icon_default) else Glide.with(
            App.instance
        ).load(File(appItem.iconPath))
            .apply(RequestOptions.placeholderOf(R.mipmap.ic_icon_default).error(R.mipmap.ic_icon_default))
            .into(icon!!)
    }
}
