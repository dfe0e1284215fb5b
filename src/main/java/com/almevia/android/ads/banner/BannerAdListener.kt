package com.almevia.android.ads.banner

import com.almevia.android.ads.internal.AdListener

/**
 * Interface definition for callbacks to be invoked on events related to a banner ad.
 */
interface BannerAdListener : AdListener {

    /**
     * The banner ad has impressed.
     */
    override fun onAdImpressed()

    /**
     * The banner ad was clicked.
     */
    override fun onAdClicked()
}
