/*
 * Loads rewarded ads for one ad unit. loadAds asks GetAdsTask2 for up to maxNumberOfAds ads of
 * kind "rewarded". Each returned Ad is wrapped, together with the unit id and the request, in a
 * RewardedAdImpl. The list is then passed to HTML preloading and handed to the listener. A failure
 * reaches the listener as an AdError.
 */
package com.almevia.android.ads.internal.loader

import android.content.Context
import com.almevia.android.ads.AdError
import com.almevia.android.ads.AdLoadListener
import com.almevia.android.ads.AdLoader
import com.almevia.android.ads.AdRequest
import com.almevia.android.ads.internal.AdErrorPool
import com.almevia.android.ads.internal.RewardedAdImpl
import com.almevia.android.ads.internal.domain.Ad
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.rendering.fullscreen.html.HtmlAdPreloader
import com.almevia.android.ads.internal.util.Callback
import com.almevia.android.ads.rewarded.RewardedAd

internal class RewardedAdLoader(
    private val context: Context,
    private val adUnitId: String,
    private val listener: AdLoadListener<RewardedAd>
) : AdLoader {
    override fun loadAds(adRequest: AdRequest, maxNumberOfAds: Int) {
        val callback = object : Callback<List<Ad>> {
            override fun onSuccess(result: List<Ad>) {
                val ads = result.map {
                    RewardedAdImpl(AdSession(adUnitId, adRequest, it))
                }
                preloadAndDeliver(ads)
            }

            override fun onFailure(e: Throwable) {
                // A throwable that is already an AdError passes through unchanged. Any other
                // throwable becomes GENERAL_LOAD_ERROR wrapping it.
                listener.onAdLoadFailed(e as? AdError ?: AdErrorPool.GENERAL_LOAD_ERROR.toAdError(e))
            }
        }
        GetAdsTask2(context, "rewarded", adUnitId, adRequest, maxNumberOfAds).getAds(callback)
    }

    private fun preloadAndDeliver(ads: List<RewardedAdImpl>) {
        HtmlAdPreloader.preloadIfNecessary(context, ads) {
        }
        listener.onAdLoaded(ads)
    }

}
