/*
 * Sends every user action to Firebase Analytics as a SELECT_CONTENT event. The kind of action goes
 * in CONTENT_TYPE ("click", "shortcut", "install" or "show") rather than in separate event names.
 * Each method builds a fresh Bundle, fills ITEM_NAME (and ITEM_ID where an item is known) from its
 * arguments, and logs it through the shared analytics instance. Reports must therefore filter on
 * CONTENT_TYPE to tell actions apart.
 */
package com.elrerel.multiple.service.MultiService.skapps.events

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.items.AppItem
import com.elrerel.multiple.service.MultiService.skapps.items.LocalAppInfo

object AnalyticsLogger {
    /**
     * Created on first use from the application context, so App.instance must already be set when
     * the first log method runs.
     */
    val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(App.instance.applicationContext) }

    fun logItemSelected(appitem: AppItem) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, appitem.packageName)
        // Uses rawName here, while logItemInstalled reports name, so the two events can carry
        // different labels for the same item.
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, appitem.rawName)
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "click")
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    fun logShortcutOpened(appName: String, packageName: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, packageName)
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, appName)
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shortcut")
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    fun logAppInstalled(appitem: LocalAppInfo) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, appitem.packageName)
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, appitem.appName)
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "install")
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    fun logItemInstalled(appitem: AppItem) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, appitem.packageName)
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, appitem.name)
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "install")
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    fun logShown(event: String) {
        val params = Bundle()
        // Only a name is sent, with no ITEM_ID; logClicked has the same shape with "click".
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, event)
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "show")
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    fun logClicked(event: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, event)
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "click")
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }
}
