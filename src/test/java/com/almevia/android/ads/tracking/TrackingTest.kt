/*
 * Robolectric tests of ad event reporting. Each test serves a canned response from the TestAds
 * server, loads an ad, and acts on it by showing, clicking, pressing back, hiding or unhiding. It
 * then waits for logAdEvent requests and checks their query parameters. `sent` picks those
 * requests by event type, and `runFor` moves both clocks because viewability depends on elapsed
 * time. The last test feeds timestamps straight into VisibleTimeCounter.
 */
package com.almevia.android.ads.tracking

import android.os.Looper
import android.view.ViewGroup
import com.almevia.android.ads.AdRequest
import com.almevia.android.ads.TestAds
import com.almevia.android.ads.TestAds.ad
import com.almevia.android.ads.TestAds.creative
import com.almevia.android.ads.TestAds.response
import com.almevia.android.ads.banner.BannerAd
import com.almevia.android.ads.interstitial.InterstitialAd
import com.almevia.android.ads.nativead.NativeAd
import com.almevia.android.ads.internal.util.viewability.ViewabilityState
import com.almevia.android.ads.internal.util.viewability.VisibleTimeCounter
import okhttp3.HttpUrl
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    /**
     * `lazy` delays creating the host until a test first reads it, which is after setUp has run.
     */
    private val activity by lazy { TestAds.host() }

    @Before
    fun setUp() {
        TestAds.start()
    }

    /** The logAdEvent queries sent for [type]. */
    private fun sent(type: String): List<HttpUrl> = TestAds.requests.mapNotNull { it.requestUrl }
        .filter { it.encodedPath == "/api/logAdEvent" && it.queryParameter("event_type") == type }

    /** Moves the looper's clock along with the real one, which ViewabilityChecker reads. */
    private fun runFor(ms: Long) = repeat((ms / 100).toInt()) {
        // Each step runs the looper tasks due within 100 ms, and the sleep lets the same real time
        // pass. runFor(500) makes 5 steps; a remainder is dropped, so 250 gives 2 steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }

    @Test
    fun visibleBannerReportsOneImpressionThenOneViewableImpression() {
        val thirdParty = TestAds.server.url("/3p/impression").toString()
        TestAds.serve(response(ad(creative("IMAGE", "thirdPartyImpressionTrackingUrls" to JSONArray(listOf(thirdParty))))))
        val banner = TestAds.load<BannerAd>("unit-imp") { forBannerAd(it) }!!
        activity.setContentView(banner.getAdView(), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200))
        runFor(500)
        // Both the impression event and the hit on the third-party URL must arrive before
        // asserting.
        TestAds.await { sent("AD_EVENT_IMPRESSION").isNotEmpty() && "/3p/impression" in TestAds.paths() }
        assertEquals("unit-imp", sent("AD_EVENT_IMPRESSION").single().queryParameter("ad_unit_id"))
        // After 500 ms on screen the view has not yet reached the one second that viewability
        // needs.
        assertTrue(sent("AD_EVENT_VIEWABLE_IMPRESSION").isEmpty())
        // viewable once the view has stayed on screen for a second; it keeps being checked after
        runFor(1500)
        TestAds.await { sent("AD_EVENT_VIEWABLE_IMPRESSION").isNotEmpty() }
        // This extra 1500 ms gives any repeated impression or viewable event time to show up in
        // the event list.
        runFor(1500)
        assertEquals(listOf("AD_EVENT_IMPRESSION", "AD_EVENT_VIEWABLE_IMPRESSION"), TestAds.events())
        // The third-party impression URL is hit once despite the continued checking.
        assertEquals(1, TestAds.paths().count { it == "/3p/impression" })
    }

    @Test
    fun clickSendsItsEventAndTheThirdPartyClickUrl() {
        val thirdParty = TestAds.server.url("/3p/click").toString()
        TestAds.serve(response(ad(creative("IMAGE", "thirdPartyClickTrackingUrls" to JSONArray(listOf(thirdParty))))))
        val banner = TestAds.load<BannerAd>("unit-click") { forBannerAd(it) }!!
        (banner.getAdView() as ViewGroup).getChildAt(0).performClick()
        TestAds.await { sent("AD_EVENT_CLICK").isNotEmpty() && "/3p/click" in TestAds.paths() }
        val click = sent("AD_EVENT_CLICK").single()
        assertEquals("token-ad-1", click.queryParameter("encrypted_ad_token"))
        assertEquals("unit-click", click.queryParameter("ad_unit_id"))
        assertEquals("", click.queryParameter("click_area_name"))
    }

    @Test
    fun backOnAShownInterstitialSendsOneDismissalWithItsReason() {
        TestAds.serve(response(ad(creative("IMAGE"))))
        val ad = TestAds.load<InterstitialAd>("unit-dismiss") { forInterstitialAd(it) }!!
        ad.show(activity)
        val adActivity = TestAds.adActivity()
        // Back goes through the ad activity's dispatcher, and the expected dismissal reason is
        // go_back.
        adActivity.onBackPressedDispatcher.onBackPressed()
        TestAds.await { sent("dismiss_ad").isNotEmpty() }
        assertEquals("go_back", sent("dismiss_ad").single().queryParameter("reason"))
    }

    @Test
    fun hideAndUnhideEachSendTheirEventOncePerChange() {
        TestAds.serve(response(ad(creative("IMAGE"))))
        val ad = TestAds.load<NativeAd>("unit-hide") { forNativeAd(it) }!!
        ad.onAdHidden("not_interested")
        ad.onAdHidden("again")
        ad.onAdUnhidden()
        ad.onAdUnhidden()
        // After two events arrive, the sleep leaves room for a duplicate. Sorting makes the check
        // independent of arrival order.
        TestAds.await { TestAds.events().size == 2 }
        Thread.sleep(200)
        assertEquals(listOf("hide_ad", "unhide_ad"), TestAds.events().sorted())
        // Only the first hide is sent, so its reason is kept and the second call's "again" is not.
        assertEquals("not_interested", sent("hide_ad").single().queryParameter("reason"))
    }

    @Test
    fun testModeAdsSendNoEvents() {
        // Nothing is served before this load, yet it must return an ad.
        val testAd = TestAds.load<NativeAd>("unit-test-mode", AdRequest.Builder().setTestMode(true).build()) { forNativeAd(it) }!!
        testAd.onAdHidden("test")
        testAd.onAdUnhidden()
        // an event of a served ad, sent after them, shows the channel is open
        TestAds.serve(response(ad(creative("IMAGE"))))
        TestAds.load<NativeAd>("unit-served") { forNativeAd(it) }!!.onAdHidden("served")
        TestAds.await { TestAds.events().isNotEmpty() }
        Thread.sleep(200)
        // "served" is the only reason on any recorded request, so the test-mode hide and unhide
        // sent nothing.
        assertEquals(listOf("served"), TestAds.requests.mapNotNull { it.requestUrl?.queryParameter("reason") })
    }

    @Test
    fun nextAdRequestCarriesDedupeInfoOfTheAdsFilledBefore() {
        TestAds.serve(response(ad(creative("IMAGE"), adId = "first")))
        val first = TestAds.load<NativeAd>("unit-dedupe") { forNativeAd(it) }!!
        TestAds.load<NativeAd>("unit-dedupe") { forNativeAd(it) }!!
        val adRequests = TestAds.requests.mapNotNull { it.requestUrl }.filter { it.encodedPath == "/api/ads" }
        // The second request to /api/ads carries the unit id, the first ad's id and its ad set.
        assertTrue(adRequests[1].queryParameter("dedupe_info")!!.startsWith("unit-dedupe,first,adset-1"))
        assertEquals("first", first.adId)
    }

    @Test
    fun viewableNeedsOneUnbrokenSecondAtHalfVisible() {
        // The counter tracks visible time at the 100, 75, 50, 25 and 1 percent thresholds.
        val counter = VisibleTimeCounter(100, 75, 50, 25, 1)
        // Only the visible-time fields come from the counter; every other field is zero.
        fun viewable() = ViewabilityState(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, counter.getVisibleTime(100),
            counter.getVisibleTime(75), counter.getVisibleTime(50), counter.getVisibleTime(25), counter.getVisibleTime(1)).viewable
        // 60% for 600 ms twice, with a dip to 40% between: 1200 ms at 50% in all, yet no single second
        listOf(1000L to 60, 1600L to 40, 2000L to 60, 2600L to 40).forEach { (at, percent) -> counter.update(percent, at) }
        // Traced: 60% from 1000 to 1600 gives 600 ms at 50%. The dip at 1600 ends that run, and
        // 2000 to 2600 makes another 600, not 1200. At 25% the whole span from 1000 to 2600
        // counts, giving 1600.
        assertEquals(600, counter.getVisibleTime(50))
        assertEquals(1600, counter.getVisibleTime(25))
        assertFalse(viewable())
        // The run at 50% restarts at 3000, and 60% held until 4000 gives the unbroken 1000 ms
        // needed.
        counter.update(60, 3000)
        counter.update(60, 4000)
        assertTrue(viewable())
    }
}
