package com.almevia.android.ads.internal.data.cache

import com.almevia.android.ads.internal.domain.Ad

/**
 * Ads kept per ad unit for later loads.
 */
internal interface AdCache {

    fun getAds(adUnitId: String, maxNumberOfAds: Int): List<Ad>

    fun putAds(adUnitId: String, ads: List<Ad>)

    fun removeAds(adUnitId: String)
}
