package com.almevia.android.ads.banner

import android.view.View
import com.almevia.android.ads.BaseAd

/**
 * Banner ad; the host adds the view from getAdView() to its layout.
 */
interface BannerAd : BaseAd {
    fun getAdView(): View
    fun setAdListener(listener: BannerAdListener)
}
