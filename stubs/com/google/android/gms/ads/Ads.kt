// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it fetches no ad and
// shows a plain placeholder of the ad size once an ad is loaded.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val networkExtras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle) = apply { networkExtras[adapterClass] = extras }

        fun build() = AdRequest(networkExtras)
    }
}

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    /** The request of the ad shown, null while none is. */
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
        setBackgroundColor(Color.LTGRAY)
        requestLayout()
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {
        request = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize.takeIf { request != null }
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize(((size?.width ?: 0) * density).toInt(), widthMeasureSpec),
            resolveSize(((size?.height ?: 0) * density).toInt(), heightMeasureSpec)
        )
    }
}
