/*
 * Checks the in-app browser that native ad clicks open. loadAd serves a creative whose
 * launchOption is LAUNCH_WEBVIEW. tap binds the ad in a NativeAdView, clicks the headline and
 * returns the started intent. That intent is either checked directly or handed to BrowserActivity
 * through open. The tests cover the intent extras, loading of the landing URL, the landing-page
 * events logged to the server, store deep links, DeeplinkHandler's fallbacks for links nothing can
 * open, and the media header that a video ad set to keep playing on the landing page gets.
 */
package com.almevia.android.ads.browser

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.almevia.android.ads.AdFeatures
import com.almevia.android.ads.R
import com.almevia.android.ads.TestAds
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.rendering.MediaViewVideoRenderer2
import com.almevia.android.ads.internal.rendering.video.VideoPlayerView2
import com.almevia.android.ads.nativead.NativeAd
import com.almevia.android.ads.nativead.NativeAdView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    private val app get() = TestAds.context as Application
    private val landing = "https://advertiser.example/landing"

    /** Loads a native in-app ad from the local server with [fields] on its creative. */
    private fun loadAd(type: String = "IMAGE", vararg fields: Pair<String, Any>): NativeAd {
        TestAds.start()
        // LAUNCH_WEBVIEW is what makes a click start BrowserActivity, as
        // inAppClickStartsBrowserWithAdExtras asserts. The caller's fields are put after it, so a
        // field with the same name would replace it.
        val creative = TestAds.creative(type, "launchOption" to "LAUNCH_WEBVIEW", *fields)
        TestAds.serve(TestAds.response(TestAds.ad(creative)))
        // Loads under the default unit id unit-1, which the extras and event checks below expect.
        return TestAds.load<NativeAd> { forNativeAd(it) }!!
    }

    /** Binds [ad] in a host activity, taps its headline and returns the started intent. */
    private fun tap(ad: NativeAd): Intent {
        val host = TestAds.host()
        val headline = TextView(host)
        // The headline is added to the view and assigned as headlineView before setNativeAd binds
        // the ad.
        host.setContentView(NativeAdView(host).apply { addView(headline); headlineView = headline; setNativeAd(ad) })
        headline.performClick()
        // nextStartedActivity removes the intent from Robolectric's queue, so each call returns a
        // later one and this intent cannot be read twice.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Builds BrowserActivity from the captured intent and runs it through create, start and
     * resume. The controller is returned so callers can drive later lifecycle steps.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup()

    private fun BrowserActivity.web() = findViewById<WebView>(R.id.web_view)!!

    /**
     * A campaign objective of APP_CONVERSION together with a bundle id makes an app-install ad.
     * The intent then carries is_app_install and ad_bundle_id.
     */
    private fun installAd() = loadAd(fields = arrayOf("campaignObjective" to "APP_CONVERSION", "adBundleId" to "com.example.game"))

    @Test
    fun inAppClickStartsBrowserWithAdExtras() {
        val intent = tap(installAd())
        assertEquals(BrowserActivity::class.java.name, intent.component?.className)
        assertEquals(landing, intent.getStringExtra("url"))
        assertEquals("unit-1", intent.getStringExtra("ad_unit_id"))
        // The token is "token-" plus the ad id, as TestAds.ad builds it.
        assertEquals("token-ad-1", intent.getStringExtra("ad_token"))
        assertTrue(intent.getBooleanExtra("is_app_install", false))
        assertEquals("com.example.game", intent.getStringExtra("ad_bundle_id"))
        // The click time is not fixed, so the test only checks that one was recorded.
        assertTrue(intent.getLongExtra("ad_clicked_at", 0) > 0)
    }

    @Test
    fun browserLoadsThePageInItsWebView() {
        val browser = open(tap(loadAd())).get()
        assertEquals(landing, shadowOf(browser.web()).lastLoadedUrl)
        // Right after setup, the loading view is still visible.
        assertEquals(View.VISIBLE, browser.findViewById<View>(R.id.loading)!!.visibility)
    }

    @Test
    fun landingPageEventsReachTheServer() {
        val controller = open(tap(loadAd()))
        val browser = controller.get()
        // The WebView is told by hand, through its chrome client, that the page reached 100
        // percent.
        shadowOf(browser.web()).webChromeClient.onProgressChanged(browser.web(), 100)
        // One pause and resume is a single trip out of the app and back, expected as jump_out and
        // jump_in with seq 1.
        controller.pause().resume()
        // The toolbar close button is expected to send close and to finish the activity.
        browser.findViewById<View>(R.id.toolbar_close)!!.performClick()
        val expected = setOf("start", "text_load", "all_load", "jump_out", "jump_in", "close")
        val prefix = "nova_landing_page_"
        // Events are sent asynchronously, so the wait ends when at least six landing-page events
        // have arrived.
        TestAds.await { TestAds.events().count { it.startsWith(prefix) } >= expected.size }
        // associateBy keeps the last request for each event type. A duplicate would therefore
        // collapse into one key rather than change the key set compared below.
        val sent = TestAds.requests.mapNotNull { it.requestUrl }.filter { it.queryParameter("event_type")?.startsWith(prefix) == true }
            .associateBy { it.queryParameter("event_type")!!.removePrefix(prefix) }
        assertEquals(expected, sent.keys)
        sent.values.forEach {
            // Every landing-page event carries the ad unit and the encrypted token of the clicked
            // ad.
            assertEquals("unit-1", it.queryParameter("ad_unit_id"))
            assertEquals("token-ad-1", it.queryParameter("encrypted_ad_token"))
        }
        assertEquals("1", sent["jump_out"]!!.queryParameter("seq"))
        assertEquals("1", sent["jump_in"]!!.queryParameter("seq"))
        val close = sent["close"]!!
        // The close event is expected with reason close, status 3 and page_index 0.
        assertEquals("close", close.queryParameter("reason"))
        assertEquals("3", close.queryParameter("status"))
        assertEquals("0", close.queryParameter("page_index"))
        assertTrue(browser.isFinishing)
    }

    @Test
    fun storeDeeplinkGoesToDeeplinkHandlerAndEndsAppInstallBrowser() {
        // This is an app-install ad, so store links are expected to leave the WebView and end the
        // browser.
        val browser = open(tap(installAd())).get()
        val client = shadowOf(browser.web()).webViewClient
        // An https link stays in the WebView (false). The market link is taken over (true) and
        // started as a view intent.
        assertFalse(client.shouldOverrideUrlLoading(browser.web(), TestAds.webRequest("https://advertiser.example/next")))
        assertTrue(client.shouldOverrideUrlLoading(browser.web(), TestAds.webRequest("market://details?id=com.example.game")))
        assertEquals("market://details?id=com.example.game", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(browser.isFinishing)
    }

    @Test
    fun unopenableDeeplinkFallsBackToHttpsUrlOrStorePage() {
        // With checkActivities on, startActivity throws when no activity resolves. Every link
        // below therefore fails to open, and each one takes its fallback path.
        shadowOf(app).checkActivities(true)
        // The activity is built but not set up. The handler only starts activities from it.
        val host = Robolectric.buildActivity(Activity::class.java).get()
        val redirects = mutableListOf<String>()
        // The callback records each fallback URL the handler redirects to.
        val handler = DeeplinkHandler("com.example.game") { redirects += it }
        // The intent URI carries a URL-encoded browser_fallback_url, which is expected decoded as
        // the first redirect.
        val fallback = "intent://open#Intent;scheme=game;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"
        assertTrue(handler.handle(host, Uri.parse(fallback)))
        // With no browser fallback but a market_referrer, the expected redirect is the store page
        // for the handler's package with that referrer appended.
        assertTrue(handler.handle(host, Uri.parse("intent://open#Intent;scheme=game;S.market_referrer=utm%3Dnova;end")))
        // A plain custom scheme with no extras falls back to the bare store page for
        // com.example.game.
        assertTrue(handler.handle(host, Uri.parse("game://open")))
        assertEquals(listOf(
            "https://fallback.example/",
            "https://play.google.com/store/apps/details?id=com.example.game&referrer=utm%3Dnova",
            "https://play.google.com/store/apps/details?id=com.example.game",
        ), redirects)
    }

    @Test
    fun continuePlayVideoAdGetsMediaHeader() {
        // isPlayOnLandingPage asks for the video to go on in the browser, which then shows the
        // media_header renderer.
        val video = JSONObject().put("videoUrl", TestAds.server.url("/v.mp4").toString())
            .put("coverUrl", TestAds.server.url("/c.png").toString()).put("isPlayOnLandingPage", true)
        val ad = loadAd("VIDEO", "videoItem" to video)
        // Inline playback is switched off for this ad before it is tapped.
        AdFeatures.setVideoInlinePlaybackEnabled(ad, false)
        val browser = open(tap(ad)).get()
        val header = browser.findViewById<MediaViewVideoRenderer2>(R.id.media_header)!!
        // The ad session's playback state starts ready to play at position 0.
        val playback = (ad as NativeAdImpl).adSession.adPlaybackState
        assertTrue(playback.playWhenReady)
        assertEquals(0L, playback.position)

        // Out of view it does not play. ExoPlayer cannot decode here, so its source error settles
        // it; its playback thread waits on the looper's clock.
        val player = header.getChildAt(0) as VideoPlayerView2
        // Reads the private ExoPlayer so the wait can end on its error.
        val exoPlayer = VideoPlayerView2::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player) as ExoPlayer
        // Each round moves the main clock 100 ms forward, because the playback thread waits on it.
        // The wait ends once the source error is set.
        TestAds.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); exoPlayer.playerError != null }
        assertFalse(player.isPlaying)
        // Shown and hidden before its play ran, then shown again, it plays
        val visible = MediaViewVideoRenderer2::class.java.getDeclaredMethod("onVisibilityChanged", Long::class.java, Long::class.java)
            .apply { isAccessible = true }
        // Reports full visibility, then none, then full again, as 100, 0 and 100 of 100 pixels,
        // before the looper runs any pending play.
        visible.invoke(header, 100L, 100L)
        visible.invoke(header, 0L, 100L)
        visible.invoke(header, 100L, 100L)
        // Draining the looper runs the play queued by the last visible report.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPlaying)
        // A player that can't play (here, idle after its error) shows its play button
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.exo_play)!!.visibility)
    }
}
