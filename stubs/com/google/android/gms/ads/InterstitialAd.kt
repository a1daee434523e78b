// Stand-in for Google Mobile Ads' InterstitialAd (an ad service not served by any registry):
// the ad loader never fills, so none is ever created; show() has nothing to display.
package com.google.android.gms.ads

class InterstitialAd {
    fun show() {}
}
