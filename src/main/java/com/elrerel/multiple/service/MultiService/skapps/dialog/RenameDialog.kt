/*
 * A MessageDialog showing the rename layout and exposing its text field so callers can prefill or
 * read the new name.
 */
package com.elrerel.multiple.service.MultiService.skapps.dialog

import android.content.Context
import android.widget.EditText

import com.elrerel.multiple.service.MultiService.skapps.R

/** 重命名对话框 */
class RenameDialog(context: Context) : MessageDialog(context) {

    val editText: EditText

    init {
        setContentView(R.layout.dialog_rename)

        editText = findViewById(R.id.edit_text)
    }

}
