/*
 * Interstitial callbacks: adds a dismissal event to the impression and click events inherited from
 * AdListener.
 */
package com.almevia.android.ads.interstitial

import com.almevia.android.ads.internal.AdListener

interface InterstitialAdListener : AdListener {
    override fun onAdImpressed()
    override fun onAdClicked()
    fun onAdDismissed()
}
