/*
 * Base dialog that applies the add_dialog style and, once created, stretches its window to fill
 * the screen in both directions; window!! assumes the dialog has a window.
 */
package com.elrerel.multiple.service.MultiService.skapps.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup

import com.elrerel.multiple.service.MultiService.skapps.R

open class BaseDialog(context: Context) :
    Dialog(context, R.style.add_dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
