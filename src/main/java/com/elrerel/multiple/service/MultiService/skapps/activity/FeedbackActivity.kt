/*
 * Collects feedback text and an optional contact, and rejects text shorter than 10 characters. It
 * then hands a mailto message to a mail app. The sent flag links the click handler to onResume, so
 * the screen closes once the user returns from a successful hand-off.
 */
package com.elrerel.multiple.service.MultiService.skapps.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import com.crashlytics.android.Crashlytics
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.extension.showToast
import android.support.v7.app.AppCompatActivity
import android.view.View

class FeedbackActivity : AppCompatActivity() {
    /**
     * This is true once a mail app has accepted the intent; it is never reset.
     */
    var sent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        title = getString(R.string.feedback_suggest)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.send).setOnClickListener(View.OnClickListener {
            val content = findViewById<EditText>(R.id.et_feedback_content)
            val text = content.text.toString()
            // Length counts every character, including spaces, so "123456789" (9) is rejected and
            // any 10-character text passes.
            if (text.isEmpty() || text.length < 10) {
                showToast(this, getString(R.string.less_10_word))
                return@OnClickListener
            }
            val contact = findViewById<EditText>(R.id.et_contact)
            val contactText = contact.text.toString()
            // The contact follows four newlines and may be empty.
            // Set only when a mail app took the message, so the screen stays open after no_email.
            sent = sendEmail("feedback@mail.example", "Multi Space feedback", "$text\n\n\n\ncontact：$contactText")
        })
    }

    override fun onResume() {
        super.onResume()
        // Close once the user comes back from the mail app
        if (sent) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI lets only mail apps respond. If none can, startActivity
     * throws and the exception is caught. A return of true means only that an app was started, not
     * that any mail was delivered.
     */
    fun sendEmail(address: String, title: String, body: String): Boolean {
        try {
            val uri = Uri.parse("mailto:$address")
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            intent.putExtra(Intent.EXTRA_SUBJECT, title)
            intent.putExtra(Intent.EXTRA_TEXT, body)
            startActivity(intent)
            return true
        } catch (e: Exception) {
            showToast(this, getString(R.string.no_email))
            // The failure is also reported to Crashlytics after the toast.
            Crashlytics.logException(e)
            return false
        }
    }

    companion object
}
