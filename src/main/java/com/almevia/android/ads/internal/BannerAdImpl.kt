/*
 * A banner ad whose view type is fixed at construction: an HTML view when the creative has markup
 * in adm, an image view otherwise. The init block then gives that view references to this ad, its
 * session and its size, and getAdView always returns the same instance.
 */
package com.almevia.android.ads.internal

import android.content.Context
import android.view.View
import com.almevia.android.ads.banner.BannerAd
import com.almevia.android.ads.banner.BannerAdListener
import com.almevia.android.ads.banner.BannerAdView
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.rendering.BannerHtmlAdView
import com.almevia.android.ads.internal.rendering.BannerImageAdView

class BannerAdImpl(context: Context, adSession: AdSession) : BaseAdImpl(adSession), BannerAd {

    /**
     * Property initializers and init blocks run in declaration order. This line must stay above
     * init, or init would touch an adView that is not yet assigned.
     */
    private val adView = createAdView(context, adSession)
    override fun getAdView(): View = adView

    init {
        adView.ad = this
        adView.adSession = adSession
        adView.adSize = adSession.adSize
    }

    override fun setAdListener(listener: BannerAdListener) {
        adListener = listener
    }

    private fun createAdView(context: Context, adSession: AdSession): BannerAdView {
        return if (adSession.ad.creative.adm.isNotEmpty()) {
            BannerHtmlAdView(context)
        } else {
            BannerImageAdView(context)
        }
    }
}
