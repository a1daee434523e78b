/*
 * Asks the user to rate the app: the positive button opens the store through UpdateLauncher, while
 * close and negative only dismiss.
 */
package com.elrerel.multiple.service.MultiService.skapps.dialog

import android.content.Context
import android.os.Bundle
import android.view.View

import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.store.UpdateLauncher

class GradeDialog(context: Context) :
    MessageDialog(context) {
    init {
        // Must come before the MessageDialog button setters, which look up their buttons in this
        // layout.
        setContentView(R.layout.dialog_grade)
        findViewById<View>(R.id.close).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                dismiss()
            }
        })
        setPositiveButton(object : View.OnClickListener {
            public override fun onClick(v: View) {
                UpdateLauncher.openStore(context)
                dismiss()
            }
        })
        setNegativeButton(object : View.OnClickListener {
            public override fun onClick(v: View) {
                dismiss()
            }
        })
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recording the showing in onCreate keeps GradePrompter.shouldShowGrade false from the
        // first time this dialog is shown.
        GradePrompter.markGradeShown()
    }
}
