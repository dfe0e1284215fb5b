/*
 * Checks banner ads end to end against the local ad server. Each test calls show, which serves one
 * IMAGE creative with the given extra fields, loads it as a host app would, places its view in a
 * foreground activity and waits until both the listener and the server have recorded the
 * impression. The image tests then tap the image or detach the view, and check the opened URL, the
 * click event and the measurement session. The HTML test drives the MRAID bridge directly with
 * open and close messages. Listener callbacks land in events in arrival order, so assertions on
 * that list also check their order.
 */
package com.almevia.android.ads.banner

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import com.almevia.android.ads.TestAds
import com.almevia.android.ads.internal.rendering.AdWebView
import com.almevia.android.ads.internal.rendering.BannerHtmlAdView
import com.almevia.android.ads.internal.rendering.BannerImageAdView
import com.almevia.android.ads.internal.rendering.mraid.MraidJsToNativeBridge
import com.almevia.android.ads.internal.util.viewability.OMTracker
import com.iab.omid.library.newsbreak1.adsession.AdSession
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerAdTest {

    private val app get() = TestAds.context as Application
    private val landing = "https://advertiser.example/landing"
    /**
     * Listener callbacks for the current test, in arrival order. JUnit builds a new instance for
     * each test, so every test starts with an empty list.
     */
    private val events = mutableListOf<String>()

    /** Loads a banner from the local server, shows its view in an activity, waits for the impression. */
    private fun show(vararg fields: Pair<String, Any>): BannerAdView {
        // start clears the recorded requests, so TestAds.events() later sees only this test's
        // traffic.
        TestAds.start()
        // Each extra field is put onto an IMAGE creative. The HTML test expects an adm field to
        // turn the view into a BannerHtmlAdView.
        TestAds.serve(TestAds.response(TestAds.ad(TestAds.creative("IMAGE", *fields))))
        // The !! makes a failed load stop the test here rather than at a later null.
        val ad = TestAds.load<BannerAd>("unit-banner") { forBannerAd(it) }!!
        ad.setAdListener(object : BannerAdListener {
            override fun onAdImpressed() { events += "impressed" }
            override fun onAdClicked() { events += "clicked" }
        })
        val view = ad.getAdView() as BannerAdView
        // The fixed 320 by 50 size gives the banner a definite area inside the foreground host
        // window.
        TestAds.host().setContentView(view, ViewGroup.LayoutParams(320, 50))
        // Robolectric's main looper is paused, so its clock is moved 300 ms ahead to let delayed
        // posts run before waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The listener hears the impression first. The server log is a separate request, so it is
        // awaited on its own.
        TestAds.await { "impressed" in events }
        TestAds.await { "AD_EVENT_IMPRESSION" in TestAds.events() }
        return view
    }

    @Test
    fun imageBannerRendersImpressesAndClicksThroughOnTap() {
        val view = show()
        assertTrue(view is BannerImageAdView)
        assertTrue(view.getChildAt(0) is ImageView)

        // Tapping the ImageView child is the click. openedUrl and the listener order are read
        // right away, while the server's click event is awaited afterwards.
        view.getChildAt(0).performClick()
        assertEquals(landing, TestAds.openedUrl())
        assertEquals(listOf("impressed", "clicked"), events)
        TestAds.await { "AD_EVENT_CLICK" in TestAds.events() }
    }

    @Test
    fun imageBannerFinishesItsMeasurementSessionOnceRemoved() {
        // The creative carries one third-party view-tracking script URL on the local server.
        val view = show("thirdPartyViewTrackingUrls" to JSONArray(listOf(TestAds.server.url("/verify.js").toString())))
        // The OM session of the view's tracker, as the OM SDK stand-in records it
        val tracker = (BannerImageAdView::class.java.getDeclaredField("omTracker\$delegate")
            .apply { isAccessible = true }.get(view) as Lazy<*>).value!!
        // Reads the tracker's private adSession so its started and finished flags can be checked
        // directly.
        val session = OMTracker::class.java.getDeclaredField("adSession").apply { isAccessible = true }.get(tracker) as AdSession
        assertTrue(session.isStarted)
        assertFalse(session.isFinished)
        (view.parent as ViewGroup).removeView(view)
        // The finish is asserted only after the main looper has been drained following the
        // removal.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(session.isFinished)
    }

    @Test
    fun htmlBannerLoadsAdmAndFollowsMraidOpenAndClose() {
        // The adm page references mraid.js, so it is rendered as MRAID HTML.
        val adm = "<html><script src=\"mraid.js\"></script><body>ad</body></html>"
        val view = show("adm" to adm)
        assertTrue(view is BannerHtmlAdView)
        val webView = view.getChildAt(0) as AdWebView
        // The WebView is expected to receive the adm unchanged through loadDataWithBaseURL.
        assertEquals(adm, shadowOf(webView).lastLoadDataWithBaseURL.data)
        val bridge = shadowOf(webView).getJavascriptInterface("MRAIDNativeBridge") as MraidJsToNativeBridge

        // mraid.open(url) right after the user touched the creative
        val now = SystemClock.uptimeMillis()
        // A DOWN touch at the current uptime is the recent gesture that open needs. Without it,
        // open is refused, as MraidCommandTest shows.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        bridge.postMessage("""{"action":"open","params":{"url":"https://advertiser.example/mraid"}}""")
        TestAds.await { "clicked" in events }
        assertEquals("https://advertiser.example/mraid", TestAds.openedUrl())

        // mraid.close() reaches the view's callback and hides the creative
        var closed = false
        // Replaces the view's close callback so the test sees it fire.
        webView.onAdClose = { closed = true }
        bridge.postMessage("""{"action":"close"}""")
        TestAds.await { closed }
        // After close, the last script run in the page is expected to set the MRAID state to
        // hidden.
        assertEquals("window.mraid && window.mraid._setState('hidden')", shadowOf(webView).lastEvaluatedJavascript)
    }
}
