/*
 * A MessageDialog whose content is the prompt_dialog layout, set once when built.
 */
package com.elrerel.multiple.service.MultiService.skapps.dialog

import android.content.Context

import com.elrerel.multiple.service.MultiService.skapps.R

/**
 * 引导，重命名或修改图标
 */

class PromptDialog(context: Context) : MessageDialog(context) {

    init {
        setContentView(R.layout.prompt_dialog)
    }
}
