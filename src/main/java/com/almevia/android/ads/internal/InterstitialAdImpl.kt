/*
 * An interstitial ad shown by registering in AdBank and starting AdActivity with the returned key.
 * It holds optional preloaded HTML pages and destroys their WebViews in destroy(). Dismissal is
 * recorded by the base class and then forwarded to an InterstitialAdListener if one is set.
 */
package com.almevia.android.ads.internal

import android.app.Activity
import android.content.Intent
import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.rendering.fullscreen.html.HtmlAdPreloader
import com.almevia.android.ads.internal.util.AdBank
import com.almevia.android.ads.interstitial.InterstitialAd
import com.almevia.android.ads.interstitial.InterstitialAdListener

class InterstitialAdImpl(adSession: AdSession) : BaseAdImpl(adSession), InterstitialAd {
    /**
     * This is null until pages are assigned from within the module, and it goes back to null after
     * destroy.
     */
    internal var preloadedPages: List<HtmlAdPreloader.PreloadedPage>? = null

    override fun setAdListener(listener: InterstitialAdListener) {
        adListener = listener
    }

    override fun show(activity: Activity) {
        val intent = Intent(activity, AdActivity::class.java).apply {
            putExtra(AdActivity.EXTRA_AD_KEY, AdBank.put(this@InterstitialAdImpl))
        }
        activity.startActivity(intent)
    }

    override fun destroy() {
        // Each preloaded WebView is destroyed before the list is cleared, so a second destroy call
        // finds null and does nothing.
        preloadedPages?.forEach { it.webView.destroy() }
        preloadedPages = null
    }

    override fun onAdDismissed(reason: String?) {
        super.onAdDismissed(reason)
        (adListener as? InterstitialAdListener)?.onAdDismissed()
    }
}
