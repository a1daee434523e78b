// Stand-in for the welen ads library's AdListener (an ad service not served by any registry).
package com.welen.ads

interface AdListener {
    fun onAdLoaded(ads: Any)
    fun onAdFailed(errorCode: Int, errorMsg: String)
}
