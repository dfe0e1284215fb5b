/*
 * Defines ad loading, where a single-ad request is a loadAds call capped at one ad, plus a Builder
 * that picks the format-specific loader. Each for* call replaces any loader chosen before, so only
 * the last call counts, and build returns null when none was chosen.
 */
package com.almevia.android.ads

import android.Manifest
import android.content.Context
import androidx.annotation.RequiresPermission
import com.almevia.android.ads.appopen.AppOpenAd
import com.almevia.android.ads.banner.BannerAd
import com.almevia.android.ads.internal.loader.AppOpenAdLoader
import com.almevia.android.ads.internal.loader.BannerAdLoader
import com.almevia.android.ads.internal.loader.InterstitialAdLoader
import com.almevia.android.ads.internal.loader.NativeAdLoader
import com.almevia.android.ads.interstitial.InterstitialAd
import com.almevia.android.ads.nativead.NativeAd

interface AdLoader {

    @RequiresPermission(Manifest.permission.INTERNET)
    fun loadAd(adRequest: AdRequest) {
        loadAds(adRequest, 1)
    }

    @RequiresPermission(Manifest.permission.INTERNET)
    fun loadAds(adRequest: AdRequest, maxNumberOfAds: Int)


    class Builder(private val context: Context, private val adUnitId: String) {

        private var adLoader: AdLoader? = null

        // The context, ad unit id and listener are bound to the loader here, so a later for* call
        // discards this loader together with its listener.
        fun forAppOpenAd(listener: AdLoadListener<AppOpenAd>) = apply {
            adLoader = AppOpenAdLoader(context, adUnitId, listener)
        }

        fun forBannerAd(listener: AdLoadListener<BannerAd>) = apply {
            adLoader = BannerAdLoader(context, adUnitId, listener)
        }

        fun forInterstitialAd(listener: AdLoadListener<InterstitialAd>) = apply {
            adLoader = InterstitialAdLoader(context, adUnitId, listener)
        }

        fun forNativeAd(listener: AdLoadListener<NativeAd>) = apply {
            adLoader = NativeAdLoader(context, adUnitId, listener)
        }

        fun build(): AdLoader? = adLoader
    }
}
