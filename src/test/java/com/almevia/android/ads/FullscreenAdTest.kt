/*
 * Shows HTML interstitials and an app-open ad in AdActivity under Robolectric. Each test checks
 * the page the WebView loaded, whether the activity is finishing, how many dismissal callbacks ran
 * and which dismiss_ad reason appears among the recorded requests. Each test serves a JSON
 * response built from page objects, loads it through the public loader and shows it. It then
 * clicks skip, presses back or calls the page's JavaScript bridge. The main looper is advanced by
 * hand, so timed steps such as the skip countdown run only when a test lets them.
 */
package com.almevia.android.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.almevia.android.ads.TestAds.ad
import com.almevia.android.ads.TestAds.creative
import com.almevia.android.ads.TestAds.response
import com.almevia.android.ads.appopen.AppOpenAd
import com.almevia.android.ads.appopen.AppOpenAdListener
import com.almevia.android.ads.interstitial.InterstitialAd
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** AdActivity's HTML route and the app-open show, started as a host app starts them. */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {

    /**
     * Counts dismissal callbacks for the running test; JUnit makes a fresh instance per test, so
     * each test starts from 0 and expects exactly 1.
     */
    private var dismissed = 0

    @Before
    fun setUp() {
        TestAds.start()
    }

    /**
     * The name is both the last path segment of the url and the paragraph text, so page("one")
     * gives html "<p>one</p>", which shownPage compares against. Extra pairs add fields such as
     * skipDelay or useCustomClose.
     */
    private fun page(html: String, vararg fields: Pair<String, Any>) = JSONObject()
        .put("url", "https://advertiser.example/$html").put("html", "<p>$html</p>")
        .apply { fields.forEach { (k, v) -> put(k, v) } }

    /**
     * Pages keep the order given, which is the order skip and back step through.
     */
    private fun html(vararg pages: JSONObject) = creative("HTML", "htmlPageItems" to JSONArray(pages.toList()))

    private fun showInterstitial(vararg pages: JSONObject): AdActivity {
        TestAds.serve(response(ad(html(*pages))))
        // Serves a one-ad response, loads it for "unit-html" and shows it, with the trailing
        // lambda counting dismissals; the !! fails the test at once if the load yields null.
        return TestAds.show(TestAds.load<InterstitialAd>("unit-html") { forInterstitialAd(it) }!!) { dismissed++ }
    }

    /** The WebView of the page shown last, and the page it loaded. */
    private fun webView(activity: Activity): WebView {
        val pages = activity.requireViewById<ViewGroup>(R.id.page_container)
        // The casts assume each page is a ViewGroup whose first child is its WebView; any other
        // page layout throws ClassCastException here.
        return ((pages.getChildAt(pages.childCount - 1) as ViewGroup).getChildAt(0) as WebView)
    }

    /**
     * Reads the data last passed to loadDataWithBaseURL, which is the page's html field, not its
     * url.
     */
    private fun shownPage(activity: Activity) = shadowOf(webView(activity)).lastLoadDataWithBaseURL.data

    /**
     * True when any recorded request has this event_type and the given value under key, e.g.
     * dismiss_ad with reason=close; the ?. calls pass over requests without a parsed URL.
     */
    private fun sent(type: String, key: String, value: String) = TestAds.requests.any {
        it.requestUrl?.queryParameter("event_type") == type && it.requestUrl?.queryParameter(key) == value
    }

    /**
     * Advances only the main looper's clock, running tasks posted with delays up to that many
     * seconds.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun htmlInterstitialSkipMovesThroughPagesAndClosesOnTheLast() {
        // Two pages: the first skip advances and the second closes, following
        // HtmlInterstitialDelegate.onAdSkip.
        val activity = showInterstitial(page("one"), page("two"))
        assertEquals("<p>one</p>", shownPage(activity))
        val skip = activity.requireViewById<View>(R.id.ad_skip)
        skip.performClick()
        // Lets delayed main-thread work run before the second page is read.
        idleFor(1)
        assertEquals("<p>two</p>", shownPage(activity))
        assertFalse(activity.isFinishing)
        skip.performClick()
        // On the last page skip calls dismiss("close") directly, so finishing and the single
        // callback are checked without idling. The tracking GET is enqueued on OkHttp threads,
        // hence the await.
        assertTrue(activity.isFinishing)
        assertEquals(1, dismissed)
        TestAds.await { sent("dismiss_ad", "reason", "close") }
    }

    @Test
    fun htmlInterstitialBackWaitsForTheSkipCountdown() {
        // Page one carries skip fields; until SkipViewHolder allows skipping, the control stays
        // GONE and onBackPressed ignores back.
        val activity = showInterstitial(page("one", "skipDelay" to 1, "skipCountdown" to 2), page("two"))
        val skip = activity.requireViewById<View>(R.id.ad_skip)
        assertEquals(View.GONE, skip.visibility)
        // Ignored: skipping is not yet allowed.
        activity.onBackPressedDispatcher.onBackPressed()
        idleFor(2)
        assertEquals(View.VISIBLE, skip.visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        // Visible does not yet mean skippable: this back still leaves page one shown.
        assertEquals("<p>one</p>", shownPage(activity))
        idleFor(2)
        // Two seconds later back acts like skip; the following idle lets page two load.
        activity.onBackPressedDispatcher.onBackPressed()
        idleFor(1)
        assertEquals("<p>two</p>", shownPage(activity))
        // Page two sets no skip fields, so back is taken at once; being the last page, it goes to
        // super.onBackPressed and the "go_back" reason.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(1, dismissed)
        TestAds.await { sent("dismiss_ad", "reason", "go_back") }
    }

    @Test
    fun htmlPageWithCustomCloseClicksAndClosesThroughTheNativeBridge() {
        // useCustomClose makes onPageSelected stop the skip control, leaving close to the page's
        // bridge.
        val activity = showInterstitial(page("one", "useCustomClose" to true, "useClickUrl" to true))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.ad_skip).visibility)
        // The bridge is looked up under the name pages use and called by reflection, as the page's
        // script would call it.
        val bridge = shadowOf(webView(activity)).getJavascriptInterface("novaNativeBridge")
        bridge.javaClass.getMethod("clickThrough", String::class.java, String::class.java)
            .invoke(bridge, "https://advertiser.example/page", "cta")
        bridge.javaClass.getMethod("close").invoke(bridge)
        // The bridge posts each call to the WebView's thread, so finishing is awaited rather than
        // asserted at once.
        TestAds.await { activity.isFinishing }
        assertEquals(1, dismissed)
        // clickThrough's second argument turns up as click_area_name on the click event.
        TestAds.await { sent("AD_EVENT_CLICK", "click_area_name", "cta") && sent("dismiss_ad", "reason", "close") }
    }

    @Test
    fun appOpenAdFromCacheShowsDeletesItsCacheFileAndDismisses() {
        TestAds.serve(response(ad(html(page("one")))))
        // Cache files live under nova-ads/<unit>/<index> in the app's cache directory.
        val cached = File(TestAds.context.cacheDir, "nova-ads/unit-open/0")
        // The first load finds no cache and refills it from the server.
        TestAds.load<AppOpenAd>("unit-open") { forAppOpenAd(it) }
        TestAds.await { cached.exists() }
        val ad = TestAds.load<AppOpenAd>("unit-open") { forAppOpenAd(it) }!!
        // Serving from cache refills it again, under the same file name.
        TestAds.await { cached.exists() }
        ad.setAdListener(object : AppOpenAdListener {
            override fun onAdImpressed() {}
            override fun onAdClicked() {}
            override fun onAdDismissed() { dismissed++ }
        })
        ad.show(TestAds.host())
        // Showing removes the cached file before show returns.
        assertFalse(cached.exists())
        val activity = TestAds.adActivity()
        assertEquals("<p>one</p>", shownPage(activity))
        // With one page, skip is on the last page and closes.
        activity.requireViewById<View>(R.id.ad_skip).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(1, dismissed)
    }
}
