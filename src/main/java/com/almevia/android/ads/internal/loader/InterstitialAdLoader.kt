/*
 * Loads interstitial ads for one ad unit and can preload their HTML before reporting. loadAds runs
 * GetAdsTask2 with the "interstitial" placement and wraps each Ad in an InterstitialAdImpl with
 * its own AdSession. On success the list goes through preloadAndDeliver, which holds back delivery
 * until every started HtmlAdPreloader has called back. Fetch failures go straight to the listener,
 * and no preloading is started.
 */
package com.almevia.android.ads.internal.loader

import android.content.Context
import com.almevia.android.ads.AdError
import com.almevia.android.ads.AdFormat
import com.almevia.android.ads.AdLoadListener
import com.almevia.android.ads.AdLoader
import com.almevia.android.ads.AdRequest
import com.almevia.android.ads.internal.AdErrorPool
import com.almevia.android.ads.internal.InterstitialAdImpl
import com.almevia.android.ads.internal.domain.Ad
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.rendering.fullscreen.html.HtmlAdPreloader
import com.almevia.android.ads.internal.util.Callback
import com.almevia.android.ads.interstitial.InterstitialAd
import java.util.Locale

internal class InterstitialAdLoader(
    private val context: Context,
    private val adUnitId: String,
    private val listener: AdLoadListener<InterstitialAd>
) : AdLoader {
    override fun loadAds(adRequest: AdRequest, maxNumberOfAds: Int) {
        GetAdsTask2(
            context = context,
            placement = AdFormat.INTERSTITIAL.name.lowercase(Locale.ROOT),
            adUnitId = adUnitId,
            adRequest = adRequest,
            maxNumberOfAds = maxNumberOfAds
        ).getAds(object : Callback<List<Ad>> {
            override fun onSuccess(result: List<Ad>) {
                val ads = result.map {
                    InterstitialAdImpl(
                        AdSession(
                            adUnitId = adUnitId,
                            adRequest = adRequest,
                            ad = it
                        )
                    )
                }
                preloadAndDeliver(ads)
            }

            override fun onFailure(e: Throwable) {
                val error = if (e is AdError) e else AdErrorPool.GENERAL_LOAD_ERROR.toAdError(e)
                listener.onAdLoadFailed(error)
            }
        })
    }

    private fun shouldPreload(ad: InterstitialAdImpl): Boolean {
        // The flag is compared after lowercasing, so "TRUE" or "Yes" enable preloading, while a
        // missing key or any other value, such as "1", disables it.
        val ab = ad.abConfig["preload"]?.lowercase(Locale.ROOT)
        return ab == "true" || ab == "yes"
    }

    /**
     * 仅对 `abConfig["preload"]` 为 "true"/"yes" 的 HTML 广告执行预加载；
     * 所有预加载完成后再统一交付 listener。
     * 预加载失败的 ad 会被剔除, 全部失败时回调 AdErrorPool.GENERAL_LOAD_ERROR。
     */
    private fun preloadAndDeliver(ads: List<InterstitialAdImpl>) {
        // Ads outside this filter are never preloaded and can never be dropped from the delivered
        // list.
        val targets = ads.filter { ad ->
            ad.adSession.ad.creative.type == "HTML" && shouldPreload(ad)
        }
        // With no targets, delivery is immediate and the list is unchanged, which also covers an
        // empty fetch result.
        if (targets.isEmpty()) {
            listener.onAdLoaded(ads)
            return
        }
        val failed = mutableSetOf<InterstitialAdImpl>()
        // Counts the preloads still outstanding. With three targets the callbacks take it 3, 2, 1,
        // 0, and only the callback that reaches zero delivers.
        var pending = targets.size
        targets.forEach { ad ->
            HtmlAdPreloader(context, ad).preload { pages ->
                if (pages.isNotEmpty()) {
                    // A non-empty page list counts as success and is kept on the ad.
                    ad.preloadedPages = pages
                } else {
                    failed += ad
                }
                pending--
                if (pending == 0) {
                    // Fetch order is kept: for ads [A, B, C] where B and C are targets and B
                    // fails, [A, C] is delivered.
                    val readyAds = ads.filterNot { it in failed }
                    if (readyAds.isNotEmpty()) {
                        listener.onAdLoaded(readyAds)
                    } else {
                        // This is reached only when every ad was a target and each one failed; no
                        // cause is passed because the preloader reports only pages.
                        listener.onAdLoadFailed(AdErrorPool.GENERAL_LOAD_ERROR.toAdError())
                    }
                }
            }
        }
    }
}
