// Stand-in for the Mobile Ads SDK (com.google.android.gms:play-services-ads, not served here):
// ad services are not rebuilt. It holds only what the app calls; a banner is a plain box.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /** No ads are requested from a network here, so test devices change nothing. */
    fun setRequestConfiguration(configuration: RequestConfiguration) {}

    /** Nothing to set up here: reports itself initialised at once. */
    fun initialize(context: Context, onInitialized: () -> Unit) = onInitialized()
}

class RequestConfiguration private constructor() {
    class Builder {
        fun setTestDeviceIds(ids: List<String>) = this
        fun build() = RequestConfiguration()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** The banner's place: empty until an ad is loaded, then a grey box. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) = setBackgroundColor(Color.LTGRAY)
}

open class AdError

class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
