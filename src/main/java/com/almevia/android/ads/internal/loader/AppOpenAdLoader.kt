/*
 * Loads app-open ads for one ad unit by combining a local cache with a network fetch, and reports
 * results to an AdLoadListener. loadAds picks a path from the request's cache-only flag. Cache
 * reads and writes run in coroutines on the IO dispatcher, network fetches go through GetAdsTask2,
 * and each raw Ad is wrapped in an AppOpenAdImpl whose AdSession binds the ad unit, the request
 * and the ad. Listener callbacks are only ever launched on the main dispatcher. On the cache-first
 * path the network result is only stored, so it reaches callers on a later load.
 */
package com.almevia.android.ads.internal.loader

import android.Manifest
import android.content.Context
import androidx.annotation.RequiresPermission
import com.almevia.android.ads.AdError
import com.almevia.android.ads.AdFormat
import com.almevia.android.ads.AdLoadListener
import com.almevia.android.ads.AdLoader
import com.almevia.android.ads.AdRequest
import com.almevia.android.ads.appopen.AppOpenAd
import com.almevia.android.ads.internal.AdErrorPool
import com.almevia.android.ads.internal.AppOpenAdImpl
import com.almevia.android.ads.internal.data.cache.AdCacheImpl
import com.almevia.android.ads.internal.domain.Ad
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.util.Callback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AppOpenAdLoader(
    private val context: Context,
    private val adUnitId: String,
    private val listener: AdLoadListener<AppOpenAd>
) : AdLoader {

    /**
     * Each loader instance builds its own cache object, and every read and write is keyed by
     * adUnitId.
     */
    private val cache = AdCacheImpl(context, "nova-ads")

    @RequiresPermission(Manifest.permission.INTERNET)
    override fun loadAd(adRequest: AdRequest) {
        // Delegates to the AdLoader interface's default implementation.
        super.loadAd(adRequest)
    }

    /**
     * A cache-only request (requestOptions.onlyRetrieveFromCache) is answered from the cache alone.
     * Otherwise the cache-first path runs: cached ads go to the listener, then a network fetch
     * refills the cache.
     */
    override fun loadAds(adRequest: AdRequest, maxNumberOfAds: Int) {
        if (adRequest.requestOptions.onlyRetrieveFromCache) {
            loadAdsOptimization(adRequest, maxNumberOfAds)
        } else {
            loadAdsLegacy(adRequest, maxNumberOfAds)
        }
    }

    private fun loadAdsOptimization(
        adRequest: AdRequest,
        maxNumberOfAds: Int
    ) {
        if (adRequest.requestOptions.onlyRetrieveFromCache) {
            loadAdsFromCache(
                maxNumberOfAds,
                object : Callback<List<Ad>> {
                    override fun onSuccess(result: List<Ad>) {
                        // Every cached Ad becomes its own AppOpenAdImpl, so the listener gets one
                        // AppOpenAd per returned entry.
                        val ads = result.map { AppOpenAdImpl(AdSession(adUnitId, adRequest, it)) }
                        notifyAdLoaded(ads)
                    }

                    override fun onFailure(e: Throwable) {
                        // An AdError is passed on unchanged; any other throwable is wrapped as a
                        // general load error that carries the original exception.
                        val adError = if (e is AdError) {
                            e
                        } else {
                            AdErrorPool.GENERAL_LOAD_ERROR.toAdError(e)
                        }
                        notifyAdLoadFailed(adError)
                    }
                }
            )
        } else {
            loadAdsFromNetwork(
                adRequest,
                maxNumberOfAds,
                object : Callback<List<Ad>> {
                    override fun onSuccess(result: List<Ad>) {
                        saveAdsToCache(result)
                        val ads = result.map { AppOpenAdImpl(AdSession(adUnitId, adRequest, it)) }
                        notifyAdLoaded(ads)
                    }

                    override fun onFailure(e: Throwable) {
                        val adError = if (e is AdError) {
                            e
                        } else {
                            AdErrorPool.GENERAL_LOAD_ERROR.toAdError(e)
                        }
                        notifyAdLoadFailed(adError)
                    }
                }
            )
        }
    }

    private fun loadAdsLegacy(
        adRequest: AdRequest,
        maxNumberOfAds: Int
    ) {
        // Refills the cache from the network after cached ads were served
        val legacyCallback = object : Callback<List<Ad>> {
            override fun onSuccess(result: List<Ad>) {
                saveAdsToCache(result)
            }

            // Refill failures are dropped because the listener has already been told the outcome
            // of the cache read.
            override fun onFailure(e: Throwable) {
            }
        }

        loadAdsFromCache(
            maxNumberOfAds,
            object : Callback<List<Ad>> {
                override fun onSuccess(result: List<Ad>) {
                    val ads = result.map { AppOpenAdImpl(AdSession(adUnitId, adRequest, it)) }
                    notifyAdLoaded(ads)
                    // The refill always asks the network for 3 ads, whatever maxNumberOfAds was;
                    // with maxNumberOfAds = 1 the cache is still topped up with a request for 3.
                    loadAdsFromNetwork(adRequest, 3, legacyCallback)
                }

                override fun onFailure(e: Throwable) {
                    val adError = if (e is AdError) {
                        e
                    } else {
                        AdErrorPool.GENERAL_LOAD_ERROR.toAdError(e)
                    }
                    notifyAdLoadFailed(adError)
                    // A cache miss still triggers the refill, so the next request can be served
                    // from the cache.
                    loadAdsFromNetwork(adRequest, 3, legacyCallback)
                }
            }
        )
    }

    fun saveAdsToCache(ads: List<Ad>) {
        // Fire-and-forget in a new scope: nothing waits for the write, so a cache read launched
        // afterwards may run before it completes.
        CoroutineScope(Dispatchers.IO).launch {
            cache.putAds(adUnitId, ads)
        }
    }

    private fun loadAdsFromCache(numOfAds: Int, callback: Callback<List<Ad>>) {
        CoroutineScope(Dispatchers.IO).launch {
            val ads = cache.getAds(adUnitId, numOfAds)
            // An empty cache result is reported through onFailure with a general load error, never
            // as onSuccess with an empty list.
            if (ads.isEmpty()) {
                callback.onFailure(AdErrorPool.GENERAL_LOAD_ERROR.toAdError())
            } else {
                callback.onSuccess(ads)
            }
        }
    }

    private fun loadAdsFromNetwork(adRequest: AdRequest, numOfAds: Int, callback: Callback<List<Ad>>) {
        // The format name is lowercased, e.g. APP_OPEN gives "app_open".
        val adType = AdFormat.APP_OPEN.name.lowercase()
        val getAdsTask = GetAdsTask2(context, adType, adUnitId, adRequest, numOfAds)
        getAdsTask.getAds(callback)
    }

    private fun notifyAdLoaded(ads: List<AppOpenAd>) {
        // The cache callbacks run on an IO thread, so the listener is switched to the main
        // dispatcher here.
        CoroutineScope(Dispatchers.Main).launch {
            listener.onAdLoaded(ads)
        }
    }

    private fun notifyAdLoadFailed(adError: AdError) {
        CoroutineScope(Dispatchers.Main).launch {
            listener.onAdLoadFailed(adError)
        }
    }
}
