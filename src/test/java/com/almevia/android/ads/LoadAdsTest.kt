/*
 * Loads every ad format through AdLoader.Builder from served responses, an ad string and test
 * mode. It checks the returned ad ids, error codes, the /api/ads requests sent and the app-open
 * cache files on disk. load() runs one request to completion by polling until the listener has
 * reported ads or an error. loadOne adds the app-open rule that a unit's first load fails with
 * 1000 and fills the cache before the real load. The app-open tests follow the cache through fill,
 * serve and refill, including cache-only requests that must not reach the server.
 */
package com.almevia.android.ads

import com.almevia.android.ads.TestAds.ad
import com.almevia.android.ads.TestAds.creative
import com.almevia.android.ads.TestAds.response
import com.almevia.android.ads.interstitial.InterstitialAd
import android.os.Looper
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadAdsTest {

    /**
     * This order fixes the order of the format parameters asserted in eachFormatLoadsFromServer.
     */
    private val formats = listOf("banner", "native", "interstitial", "app_open")

    @Before
    fun setUp() {
        TestAds.start()
    }

    /** Loads once through the public builder; returns the ads or the error the listener got. */
    private fun load(format: String, unit: String, request: AdRequest): Pair<List<BaseAd>?, AdError?> {
        var ads: List<BaseAd>? = null
        var error: AdError? = null
        // Generic, so one listener body fits the element type each of the four builder methods
        // expects; ads_ avoids shadowing the captured ads.
        fun <T : BaseAd> listener() = object : AdLoadListener<T> {
            override fun onAdLoaded(ads_: List<T>) { ads = ads_ }
            override fun onAdLoadFailed(e: AdError) { error = e }
        }
        val builder = AdLoader.Builder(TestAds.context, unit)
        // Any format not named, "app_open" included, takes the app-open branch.
        when (format) {
            "banner" -> builder.forBannerAd(listener())
            "native" -> builder.forNativeAd(listener())
            "interstitial" -> builder.forInterstitialAd(listener())
            else -> builder.forAppOpenAd(listener())
        }
        // build() may return null; the !! fails the test there.
        builder.build()!!.loadAd(request)
        // Whichever field the listener set is returned; the other stays null.
        TestAds.await { ads != null || error != null }
        return ads to error
    }

    /**
     * index is the ad's position in the unit's cache directory; a two-ad response fills indexes 0
     * and 1.
     */
    private fun cached(unit: String, index: Int = 0) = File(TestAds.context.cacheDir, "nova-ads/$unit/$index")

    /** App-open serves only from its cache: the first load fails and refills it, the next serves. */
    private fun loadOne(f: String, unit: String, request: () -> AdRequest): String {
        if (f == "app_open") {
            // An app-open unit with an empty cache fails with code 1000. The wait for a non-empty
            // file 0 ensures the next load finds an ad.
            assertEquals(1000, load(f, unit, request()).second!!.code)
            TestAds.await { cached(unit).exists() && cached(unit).length() > 0 }
        }
        // single() fails unless exactly one ad came back.
        return load(f, unit, request()).first!!.single().adId
    }

    /**
     * Each format gets its own unit, unit-<format>-<source>, so app-open caches from different
     * sources never mix. request is a factory, so every load builds a fresh AdRequest.
     */
    private fun loadEach(source: String, request: () -> AdRequest) =
        formats.associateWith { loadOne(it, "unit-$it-$source", request) }

    /**
     * Keeps only ad requests, leaving out tracking requests sent to other paths.
     */
    private fun adRequests() = TestAds.requests.map { it.requestUrl!! }.filter { it.encodedPath == "/api/ads" }

    @Test
    fun eachFormatLoadsFromServer() {
        TestAds.serve(response(ad(creative("IMAGE"), adId = "served")))
        // Every format must return the served id, app_open included, after its failed first load.
        assertEquals(formats.associateWith { "served" }, loadEach("server") { AdRequest.Builder().build() })
        // Refills finish in the background, so the count is awaited: one request each for banner,
        // native and interstitial, plus two app_open requests.
        TestAds.await { adRequests().size == 5 }
        val sent = adRequests()
        // the app-open loader asks for 3 ads to refill its cache, twice
        assertEquals(listOf("banner", "native", "interstitial", "app_open", "app_open"),
            sent.map { it.queryParameter("format") })
        assertEquals(listOf("1", "1", "1", "3", "3"), sent.map { it.queryParameter("num_ads") })
        // The first request is the banner's and carries its unit name.
        assertEquals("unit-banner-server", sent[0].queryParameter("ad_unit"))
    }

    @Test
    fun eachFormatLoadsFromAdStringAndTestModeWithoutServer() {
        // The same JSON a server would return, handed over inside the request instead.
        val adString = response(ad(creative("IMAGE"), adId = "from-string"))
        assertEquals(formats.associateWith { "from-string" },
            loadEach("string") { AdRequest.Builder().setAdString(adString).build() })
        // Test mode yields fixed ids per format, and app_open gets the interstitial test ad.
        assertEquals(
            mapOf("banner" to "test-banner-ad", "native" to "test-native-ad",
                "interstitial" to "test-interstitial-ad", "app_open" to "test-interstitial-ad"),
            loadEach("test") { AdRequest.Builder().setTestMode(true).build() })
        // No load here, app-open's failed first load and refill included, sent a request to
        // /api/ads.
        assertEquals(0, adRequests().size)
    }

    @Test
    fun badResponsesReachOnAdLoadFailedWithTheirCodes() {
        val codes = listOf(
            """{"code":3,"reason":"no budget"}""", // the server's own code
            """{"code":0,"ad":[]}""", // NO_AD_FILLED
            """{"ad":[]}""", // no code at all counts as -1
            "<html>not json</html>", // GENERAL_FILL_ERROR
        ).map {
            // Each body is served in turn to the same unit, and the code onAdLoadFailed received
            // is kept.
            TestAds.serve(it)
            load("native", "unit-bad", AdRequest.Builder().build()).second!!.code
        }
        // The server's own code 3 passes through, code 0 with an empty list becomes 2001, a
        // missing code gives -1 and non-JSON gives 2000.
        assertEquals(listOf(3, 2001, -1, 2000), codes)
    }

    @Test
    fun appOpenServesFromCacheAndRefillsIt() {
        val unit = "unit-app_open-cache"
        TestAds.serve(response(ad(creative("HTML"), adId = "first")))
        // The first load fails with 1000, while the refill stores "first".
        assertEquals(1000, load("app_open", unit, AdRequest.Builder().build()).second!!.code)
        TestAds.await { cached(unit).exists() && cached(unit).readText().contains("first") }
        TestAds.serve(response(ad(creative("HTML"), adId = "second")))
        // The cached "first" is served even though the server now returns "second".
        assertEquals("first", load("app_open", unit, AdRequest.Builder().build()).first!!.single().adId)
        // serving took the ad out of the cache; the refill after it stores the server's next ad
        TestAds.await { cached(unit).exists() && cached(unit).readText().contains("second") }
        // The third load gets the ad the refill stored.
        assertEquals("second", load("app_open", unit, AdRequest.Builder().build()).first!!.single().adId)
    }

    @Test
    fun appOpenCacheOnlyLoadServesTheCacheAloneAndFailsWhenItIsEmpty() {
        val unit = "unit-app_open-cache-only"
        // Two ads in one response are stored under indexes 0 and 1.
        TestAds.serve(response(ad(creative("HTML"), adId = "first"), ad(creative("HTML"), adId = "second")))
        load("app_open", unit, AdRequest.Builder().build())
        // Waiting for index 1 ensures both ads are written.
        TestAds.await { cached(unit, 1).exists() && cached(unit, 1).length() > 0 }
        // a refill would now store this ad alone
        TestAds.serve(response(ad(creative("HTML"), adId = "third")))
        // Clears recorded requests, so the final count covers only the cache-only loads.
        TestAds.requests.clear()
        fun cacheOnly() = AdRequest.Builder().requestOptions(RequestOptions(onlyRetrieveFromCache = true)).build()
        // Cache-only serves index 0's "first".
        assertEquals("first", load("app_open", unit, cacheOnly()).first!!.single().adId)
        // A unit with no cache fails with 1000 under cache-only.
        assertEquals(1000, load("app_open", "unit-app_open-empty", cacheOnly()).second!!.code)
        // Gives any background refill time to send a request before the count.
        Thread.sleep(200)
        assertEquals(0, adRequests().size)
        // Index 1 still holds "second": no refill replaced it with "third".
        assertTrue(cached(unit, 1).readText().contains("second"))
    }

    @Test
    fun interstitialWaitsForItsHtmlPreloadWhenAbConfigSaysSo() {
        // Robolectric's WebView never finishes a page, so the preload can only time out, after 15 s.
        val page = JSONObject().put("url", "https://advertiser.example/one").put("html", "<p>one</p>")
        val html = creative("HTML", "htmlPageItems" to JSONArray(listOf(page)))
        // abConfig with preload "Yes" sits at the top level of the response, beside the ads.
        TestAds.serve(JSONObject(response(ad(html))).put("abConfig", JSONObject().put("preload", "Yes")).toString())
        var loaded = false
        var error: AdError? = null
        AdLoader.Builder(TestAds.context, "unit-preload").forInterstitialAd(object : AdLoadListener<InterstitialAd> {
            override fun onAdLoaded(ads: List<InterstitialAd>) { loaded = true }
            override fun onAdLoadFailed(e: AdError) { error = e }
        }).build()!!.loadAd(AdRequest.Builder().build())
        // Counting looper time starts only once the ad request has reached the server.
        TestAds.await(30_000) { "/api/ads" in TestAds.paths() }
        // Counts the looper's seconds until the load ends: delivery waits on the first page.
        var seconds = 0
        // Each round advances the looper one second and sleeps 100 ms of real time so background
        // threads can deliver; 60 rounds is the cap.
        while (!loaded && error == null && seconds < 60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
            seconds++
        }
        // An ad whose only page failed to preload is dropped; with none left the load fails.
        assertEquals(false to 1000, loaded to error?.code)
        // At least 15 looper seconds passed before the failure, matching the preload timeout.
        assertTrue("failed after $seconds s", seconds >= 15)
    }
}
