/*
 * Shows native-image and playable interstitials, and a playable native ad, in AdActivity under
 * Robolectric. It checks the views bound from the creative, the URL loaded into the playable
 * WebView, impression and dismissal callbacks, and events and reasons among the recorded requests.
 * playable() adds a playableItem pointing at url to any creative type, so the tests differ only in
 * type and extra fields. impressed and dismissed count the callbacks passed to the show call.
 */
package com.almevia.android.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.almevia.android.ads.TestAds.ad
import com.almevia.android.ads.TestAds.creative
import com.almevia.android.ads.TestAds.response
import com.almevia.android.ads.interstitial.InterstitialAd
import com.almevia.android.ads.nativead.MediaView
import com.almevia.android.ads.nativead.NativeAd
import com.almevia.android.ads.nativead.NativeAdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** AdActivity's native and playable routes, started as a host app starts them. */
@RunWith(RobolectricTestRunner::class)
class PlayableAdActivityTest {

    /**
     * loadedUrl must equal this after the playable loads.
     */
    private val url = "https://advertiser.example/game.html"
    private var dismissed = 0
    private var impressed = 0

    @Before
    fun setUp() {
        TestAds.start()
    }

    /**
     * The caller's fields come first, and playableItem is appended with MEDIA click area, GAMEPAD
     * tap-to-try and BOTTOM action bar.
     */
    private fun playable(type: String, vararg fields: Pair<String, Any>) = creative(type, *fields,
        "playableItem" to JSONObject().put("url", url).put("clickAreaMode", "MEDIA")
            .put("tapToTryFormat", "GAMEPAD").put("actionBarFormat", "BOTTOM"))

    private fun showInterstitial(creative: JSONObject): AdActivity {
        TestAds.serve(response(ad(creative)))
        // The first lambda counts impressions and the trailing one counts dismissals.
        return TestAds.show(TestAds.load<InterstitialAd> { forInterstitialAd(it) }!!, { impressed++ }) { dismissed++ }
    }

    private fun sent(type: String, reason: String) = TestAds.requests.any {
        it.requestUrl?.queryParameter("event_type") == type && it.requestUrl?.queryParameter("reason") == reason
    }

    /**
     * The playable route loads its page by URL, unlike the HTML route's loadDataWithBaseURL data.
     */
    private fun loadedUrl(activity: Activity) =
        shadowOf(activity.requireViewById<WebView>(R.id.ad_playable)).lastLoadedUrl

    @Test
    fun nativeInterstitialShowsAndDismissesWithReason() {
        // An IMAGE creative renders natively, with its headline in ad_headline.
        val activity = showInterstitial(creative("IMAGE"))
        assertEquals("Headline", activity.requireViewById<TextView>(R.id.ad_headline).text)
        activity.requireViewById<View>(R.id.ad_dismiss).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(1, dismissed)
        // The dismiss button closes with reason "cancel".
        TestAds.await { sent("dismiss_ad", "cancel") }
    }

    @Test
    fun playableImageInterstitialLoadsThePlayable() {
        val activity = TestAds.foreground(showInterstitial(playable("PLAYABLE_IMAGE")))
        assertEquals("Advertiser", activity.requireViewById<TextView>(R.id.ad_social_context).text)
        assertEquals(url, loadedUrl(activity))
        // Robolectric's WebView keeps a 0x0 frame; a device's engine gives it its parent's bounds
        val webView = activity.requireViewById<WebView>(R.id.ad_playable)
        // Gives the WebView its parent's bounds by hand before the impression check.
        webView.right = (webView.parent as View).width
        webView.bottom = (webView.parent as View).height
        // One looper second lets the impression logic run on the now-sized view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Both the callback and the tracked impression event must arrive.
        TestAds.await { impressed == 1 && "AD_EVENT_IMPRESSION" in TestAds.events() }
    }

    @Test
    fun playableVideoInterstitialSwitchesToThePlayableOnTap() {
        // The video URL points at the test server.
        val activity = showInterstitial(playable("PLAYABLE_VIDEO", "videoItem" to
            JSONObject().put("videoUrl", TestAds.server.url("/v.mp4").toString())))
        val part2 = activity.requireViewById<View>(R.id.ad_part_2)
        // The playable part stays hidden until the first part's dismiss button is tapped.
        assertEquals(View.GONE, part2.visibility)
        // In the first part, dismiss switches to the playable instead of closing.
        val dismiss = activity.requireViewById<View>(R.id.ad_part_1).requireViewById<View>(R.id.ad_dismiss)
        dismiss.performClick()
        // A second tap during the slide keeps the playable that the first one loaded
        dismiss.performClick()
        assertEquals(View.VISIBLE, part2.visibility)
        assertEquals(url, loadedUrl(activity))
        // The action bar is shown by PlayableActionBarViewHolder.render, which also binds the
        // headline checked next.
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.ad_action_bar).visibility)
        assertEquals("Headline", part2.requireViewById<TextView>(R.id.ad_headline).text)
        TestAds.await { sent("playable_tap_to_try", "click") }
        // Waits so that a second tap event, if one were sent, would be recorded before the count.
        Thread.sleep(200)
        // Two taps still send exactly one tap-to-try event.
        assertEquals(1, TestAds.events().count { it == "playable_tap_to_try" })
    }

    @Test
    fun playableNativeAdClickOpensThePlayableInAdActivity() {
        TestAds.serve(response(ad(playable("PLAYABLE_IMAGE"))))
        val ad = TestAds.load<NativeAd> { forNativeAd(it) }!!
        val host = TestAds.host()
        val mediaView = MediaView(host)
        // The MediaView must be both a child of NativeAdView and its mediaView before setNativeAd
        // binds the ad.
        host.setContentView(NativeAdView(host).apply { addView(mediaView); this.mediaView = mediaView })
        (mediaView.parent as NativeAdView).setNativeAd(ad)
        // A playable ad adds a prompt view inside the MediaView.
        assertNotNull(mediaView.findViewById(R.id.nova_playable_prompt))
        // Clicking the media opens the playable in AdActivity instead of a click-through.
        mediaView.performClick()
        val activity = TestAds.adActivity()
        // The toolbar title shows the advertiser name.
        assertEquals("Advertiser", activity.requireViewById<TextView>(R.id.toolbar_title).text)
        assertEquals("Headline", activity.requireViewById<TextView>(R.id.ad_headline).text)
        assertEquals(url, loadedUrl(activity))
        TestAds.await { sent("playable_tap_to_try", "click") }
    }
}
