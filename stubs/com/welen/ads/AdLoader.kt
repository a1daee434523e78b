// Stand-in for the welen ads library's AdLoader (an ad service not served by any registry):
// no ad network is reachable, so every request is counted and answered with "no fill" on the
// main looper.
package com.welen.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class AdLoader private constructor() {
    private val kinds = CopyOnWriteArrayList<String>()

    /** Kinds asked for, in order: "interstitial", "banner" or "native". */
    val requests: List<String> get() = kinds.toList()

    @Volatile
    var shownCount = 0
        private set

    fun loadInterstitial(activity: Activity, listener: AdListener) = request("interstitial", listener)

    fun loadBanner(activity: Activity, listener: AdListener) = request("banner", listener)

    @Synchronized
    fun recordShown() {
        shownCount++
    }

    /** Nothing to refresh: no ad is ever on screen. */
    fun onResume(activity: Activity) {}

    private fun request(kind: String, listener: AdListener) {
        kinds.add(kind)
        Handler(Looper.getMainLooper()).post { listener.onAdFailed(ERROR_NO_FILL, "no fill") }
    }

    companion object {
        const val ERROR_NO_FILL = 3

        @JvmStatic
        val instance = AdLoader()

        @JvmStatic
        fun loadAds(activity: Activity, listener: AdListener) = instance.request("native", listener)
    }
}
