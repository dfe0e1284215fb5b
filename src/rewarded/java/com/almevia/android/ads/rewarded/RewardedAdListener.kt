/*
 * Listener for rewarded ads that adds reward and dismissal callbacks to the impression and click
 * callbacks of AdListener.
 */
package com.almevia.android.ads.rewarded

import com.almevia.android.ads.internal.AdListener

interface RewardedAdListener : AdListener {
    override fun onAdImpressed()
    override fun onAdClicked()
    fun onAdRewarded()
    fun onAdDismissed()
}
