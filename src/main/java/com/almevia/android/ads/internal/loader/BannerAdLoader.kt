/*
 * Fetches banner ads for one ad unit: loadAds runs GetAdsTask2 with the "banner" placement, wraps
 * each returned Ad in a BannerAdImpl built from the context and an AdSession of unit id, request
 * and ad, and reports either the list or the error to the listener. All fields are fixed at
 * construction, so each call is an independent fetch.
 */
package com.almevia.android.ads.internal.loader

import android.content.Context
import com.almevia.android.ads.AdError
import com.almevia.android.ads.AdFormat
import com.almevia.android.ads.AdLoadListener
import com.almevia.android.ads.AdLoader
import com.almevia.android.ads.AdRequest
import com.almevia.android.ads.banner.BannerAd
import com.almevia.android.ads.internal.AdErrorPool
import com.almevia.android.ads.internal.BannerAdImpl
import com.almevia.android.ads.internal.domain.Ad
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.util.Callback
import java.util.Locale

class BannerAdLoader(
    private val context: Context,
    private val adUnitId: String,
    private val listener: AdLoadListener<BannerAd>
) : AdLoader {
    override fun loadAds(adRequest: AdRequest, maxNumberOfAds: Int) {
        // BANNER becomes "banner"; Locale.ROOT keeps the lowercasing the same under any device
        // locale.
        GetAdsTask2(
            context = context,
            placement = AdFormat.BANNER.name.lowercase(Locale.ROOT),
            adUnitId = adUnitId,
            adRequest = adRequest,
            maxNumberOfAds = maxNumberOfAds
        ).getAds(object : Callback<List<Ad>> {
            override fun onSuccess(result: List<Ad>) {
                val ads = result.map {
                    BannerAdImpl(
                        context = context,
                        adSession = AdSession(
                            adUnitId = adUnitId,
                            adRequest = adRequest,
                            ad = it
                        )
                    )
                }
                // The list keeps the order of the fetch result, and an empty result still arrives
                // through onAdLoaded rather than as a failure.
                listener.onAdLoaded(ads)
            }

            override fun onFailure(e: Throwable) {
                // An AdError from the fetch passes through unchanged; any other Throwable becomes
                // GENERAL_LOAD_ERROR via toAdError(e).
                val error = if (e is AdError) e else AdErrorPool.GENERAL_LOAD_ERROR.toAdError(e)
                listener.onAdLoadFailed(error)
            }
        })
    }
}
