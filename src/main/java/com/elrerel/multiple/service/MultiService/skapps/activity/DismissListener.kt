/*
 * Click listener that dismisses the PromptDialog it was built with; the update dialog uses it as
 * its negative button.
 */
package com.elrerel.multiple.service.MultiService.skapps.activity

import android.view.View
import com.elrerel.multiple.service.MultiService.skapps.dialog.PromptDialog

internal class DismissListener(private val dialog: PromptDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
