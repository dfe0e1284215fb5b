/*
 * Fetches native ads for one ad unit: loadAds runs GetAdsTask2 with the "native" placement, wraps
 * each returned Ad in a NativeAdImpl built from an AdSession of unit id, request and ad, and
 * reports either the list or the error to the listener. Unlike BannerAdImpl, NativeAdImpl is built
 * without the Context.
 */
package com.almevia.android.ads.internal.loader

import android.content.Context
import com.almevia.android.ads.AdError
import com.almevia.android.ads.AdFormat
import com.almevia.android.ads.AdLoadListener
import com.almevia.android.ads.AdLoader
import com.almevia.android.ads.AdRequest
import com.almevia.android.ads.internal.AdErrorPool
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.domain.Ad
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.util.Callback
import com.almevia.android.ads.nativead.NativeAd
import java.util.Locale

class NativeAdLoader(
    private val context: Context,
    private val adUnitId: String,
    private val listener: AdLoadListener<NativeAd>
) : AdLoader {
    override fun loadAds(adRequest: AdRequest, maxNumberOfAds: Int) {
        // NATIVE lowercases to "native" under Locale.ROOT, whatever the device locale is.
        GetAdsTask2(
            context = context,
            placement = AdFormat.NATIVE.name.lowercase(Locale.ROOT),
            adUnitId = adUnitId,
            adRequest = adRequest,
            maxNumberOfAds = maxNumberOfAds
        ).getAds(object : Callback<List<Ad>> {
            override fun onSuccess(result: List<Ad>) {
                val ads = result.map {
                    NativeAdImpl(AdSession(adUnitId = adUnitId, adRequest = adRequest, ad = it))
                }
                // Ads arrive in fetch order with no preloading step, so an empty list is also
                // reported as loaded.
                listener.onAdLoaded(ads)
            }

            override fun onFailure(e: Throwable) {
                // AdError instances pass through as they are; other throwables are wrapped as
                // GENERAL_LOAD_ERROR.
                val error = if (e is AdError) e else AdErrorPool.GENERAL_LOAD_ERROR.toAdError(e)
                listener.onAdLoadFailed(error)
            }
        })
    }
}
