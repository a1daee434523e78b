// Stand-in for the Facebook Audience Network's obfuscated interstitial class `e` (an ad
// service not served by any registry): never created, as the ad loader never fills.
package com.facebook.ads

class e {
    /** Shows the ad; there is none. */
    fun b() {}
}
