/*
 * Opens the system chooser to share plain text; title only labels the chooser and is not sent to
 * the target.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

import android.content.Context
import android.content.Intent

object ShareHelper {

    fun shareText(context: Context, title: String, text: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"

        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        try {
            context.startActivity(Intent.createChooser(shareIntent, title))
        } catch (e: Exception) {
            // A failure to start the chooser is printed and otherwise ignored.
            e.printStackTrace()
        }

    }
}
