/*
 * Shows an about screen with the app's version name and a check-update row. Tapping the row asks
 * UpdatePromptPolicy whether an upgrade is needed, then either opens a PromptDialog or shows a
 * not-needed toast. The dialog's positive button hands off to UpdateLauncher.openStore. When
 * isAdEnabled is true, the dialog drops its dismiss button and cannot be cancelled.
 */
package com.elrerel.multiple.service.MultiService.skapps.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.dialog.PromptDialog
import com.elrerel.multiple.service.MultiService.skapps.dialog.UpdatePromptPolicy
import com.elrerel.multiple.service.MultiService.skapps.extension.showToast
import com.elrerel.multiple.service.MultiService.skapps.store.UpdateLauncher
import com.elrerel.multiple.service.MultiService.skapps.util.VersionInfo

class AboutUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        title = getString(R.string.about_us)
        // The non-null assertion throws if the theme supplies no action bar; the up arrow it
        // enables is handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The label is "V" plus the version name, so "1.2.0" shows as "V1.2.0".
        findViewById<TextView>(R.id.tv_version).text = "V" + VersionInfo.getVersionName(App.instance.packageName)
        findViewById<RelativeLayout>(R.id.check_update).setOnClickListener {
            if (UpdatePromptPolicy.needsUpgrade()) {
                showUpdateDialog()
            } else showToast(this, getString(R.string.not_need_update))

        }
    }

    private fun showUpdateDialog() {
        val dialog = PromptDialog(this)
        dialog.setTitle(getString(R.string.update_title))
        dialog.setMessage(getString(R.string.update_message))
        dialog.setPositiveButton(View.OnClickListener { UpdateLauncher.openStore(this) })
        // DismissListener only closes the dialog and does nothing else.
        dialog.setNegativeButton(DismissListener(dialog))
        if (UpdatePromptPolicy.isAdEnabled()) {
            dialog.hideNegativeButton()
        }
        dialog.show()
        // This runs after show, and isAdEnabled is asked again here, apart from the hide check
        // above.
        dialog.setCancelable(!UpdatePromptPolicy.isAdEnabled())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
