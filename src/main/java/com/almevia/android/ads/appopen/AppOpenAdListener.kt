package com.almevia.android.ads.appopen

import com.almevia.android.ads.internal.AdListener

/**
 * Interface definition for callbacks to be invoked on events related to an app open ad.
 */
interface AppOpenAdListener : AdListener {

    /**
     * The app open ad has impressed.
     */
    override fun onAdImpressed()

    /**
     * The app open ad was clicked.
     */
    override fun onAdClicked()

    /**
     * The app open ad has been dismissed.
     */
    fun onAdDismissed()
}
