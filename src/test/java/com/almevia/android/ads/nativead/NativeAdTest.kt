/*
 * Checks native ads end to end. load serves one creative from the local server and attaches a
 * listener that records clicks. bind lays out every asset view inside a foreground NativeAdView,
 * binds the ad, and moves the paused main clock forward a second so delayed visibility work runs.
 * Tests then read the renderer the MediaView was given and drive taps, video player callbacks,
 * visibility reports, the addon close button and hide and unhide calls. They check the listeners,
 * the opened URLs and the events logged to the server.
 */
package com.almevia.android.ads.nativead

import android.app.Application
import android.os.Looper
import java.time.Duration
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.almevia.android.ads.AdFeatures
import com.almevia.android.ads.R
import com.almevia.android.ads.TestAds
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.rendering.MediaViewCarouselRenderer
import com.almevia.android.ads.internal.rendering.MediaViewImageRenderer
import com.almevia.android.ads.internal.rendering.MediaViewVideoRenderer
import com.almevia.android.ads.internal.rendering.video.VideoPlayerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {

    private val app get() = TestAds.context as Application
    private val landing = "https://advertiser.example/landing"
    /**
     * Clicks heard by the listener. Each test instance starts with an empty list.
     */
    private val clicks = mutableListOf<String>()

    private fun load(type: String, vararg fields: Pair<String, Any>): NativeAdImpl {
        TestAds.start()
        TestAds.serve(TestAds.response(TestAds.ad(TestAds.creative(type, *fields))))
        // Loads under unit-native. The cast to NativeAdImpl below lets tests set and read internal
        // fields.
        val ad = TestAds.load<NativeAd>("unit-native") { forNativeAd(it) }!!
        ad.setAdListener(object : NativeAdListener {
            override fun onAdImpressed() {}
            override fun onAdClicked() { clicks += "clicked" }
        })
        return ad as NativeAdImpl
    }

    /** Binds [ad] into a NativeAdView shown in an activity, as a host app would. */
    private fun bind(ad: NativeAd): NativeAdView {
        val host = TestAds.host()
        val view = NativeAdView(host)
        val column = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        // The text views are filled from the loaded ad before binding.
        view.headlineView = TextView(host).apply { text = ad.headline }
        view.bodyView = TextView(host).apply { text = ad.body }
        view.iconView = ImageView(host)
        view.callToActionView = TextView(host).apply { text = ad.callToAction }
        view.mediaView = MediaView(host)
        view.addonView = AddonView(host)
        listOf(view.headlineView, view.bodyView, view.iconView, view.callToActionView).forEach { column.addView(it) }
        // The media view gets 600 by 300 pixels and the addon view 600 by 100, so both have a size
        // in the window.
        column.addView(view.mediaView, 600, 300)
        column.addView(view.addonView, 600, 100)
        view.addView(column)
        host.setContentView(view)
        // setNativeAd runs only after the view is in the activity's window.
        view.setNativeAd(ad)
        // Viewability and visibility checks run on delayed posts, so the paused clock is moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return view
    }

    /**
     * The renderer chosen at binding is the media view's first child.
     */
    private fun renderer(view: NativeAdView) = view.mediaView!!.getChildAt(0)

    @Test
    fun imageAdBindsImageRendererAndMediaTapFollowsImageClickable() {
        // With isImageClickable false, a media tap should neither reach the listener nor open a
        // URL, while a headline tap still clicks through.
        val ad = load("IMAGE", "isImageClickable" to false)
        val view = bind(ad)
        assertTrue(renderer(view) is MediaViewImageRenderer)
        TestAds.await { "AD_EVENT_IMPRESSION" in TestAds.events() }

        view.mediaView!!.performClick()
        assertEquals(emptyList<String>(), clicks)
        assertNull(TestAds.openedUrl())

        view.headlineView!!.performClick()
        assertEquals(listOf("clicked"), clicks)
        assertEquals(landing, TestAds.openedUrl())
        TestAds.await { "AD_EVENT_CLICK" in TestAds.events() }
    }

    @Test
    fun interstitialNativeCountsOnlyClickableComponents() {
        // clickableComponents lists only cta, so for this interstitial ad, taps on the headline
        // and on the whole view are expected to be ignored.
        val ad = load("IMAGE", "clickableComponents" to JSONArray(listOf("cta")))
        // The flag is set before bind, so binding sees the ad as interstitial.
        ad.isInterstitial = true
        val view = bind(ad)

        view.headlineView!!.performClick()
        view.performClick()
        assertEquals(emptyList<String>(), clicks)

        view.callToActionView!!.performClick()
        assertEquals(listOf("clicked"), clicks)
        assertEquals(landing, TestAds.openedUrl())
    }

    @Test
    fun carouselAdShowsItemsAndItemTapOpensItsUrl() {
        // Each item carries its own text, image and click-through URL: item1 and item2.
        val item = { n: Int -> JSONObject().put("body", "Item $n").put("callToAction", "Buy")
            .put("imageUrl", TestAds.server.url("/c$n.png").toString()).put("ctrUrl", "https://advertiser.example/item$n") }
        val view = bind(load("CAROUSEL", "carouselItems" to JSONArray(listOf(item(1), item(2)))))
        val list = (renderer(view) as MediaViewCarouselRenderer).getChildAt(0) as RecyclerView
        assertEquals(2, list.adapter!!.itemCount)
        // The RecyclerView lays out its children on a later pass, so the test waits for them.
        TestAds.await { list.childCount > 0 }
        assertEquals("Item 1", list.getChildAt(0).findViewById<TextView>(R.id.carousel_item_text)!!.text)

        // Tapping the first item opens that item's URL rather than the creative's landing URL.
        list.getChildAt(0).performClick()
        assertEquals(listOf("clicked"), clicks)
        assertEquals("https://advertiser.example/item1", TestAds.openedUrl())
    }

    @Test
    fun videoPlayerEventsReachAdSessionAndMediaListener() {
        val video = JSONObject().put("videoUrl", TestAds.server.url("/video.mp4").toString())
        val ad = load("VIDEO", "videoItem" to video)
        val heard = mutableListOf<String>()
        ad.mediaListener = object : MediaListener {
            override fun onDurationUpdate(duration: Long) { heard += "duration $duration" }
            override fun onProgressUpdate(position: Long, bufferedPosition: Long) { heard += "at $position" }
        }
        val view = bind(ad)
        // The player is found by id inside the video renderer.
        val player = (renderer(view) as MediaViewVideoRenderer).findViewById<VideoPlayerView>(R.id.video_player)!!
        // ExoPlayer cannot decode under Robolectric, so the player's callbacks are driven directly.
        val listener = VideoPlayerView::class.java.getDeclaredField("listener")
            .apply { isAccessible = true }.get(player) as VideoPlayerView.Listener
        // A 30,000 ms duration, then positions 0 and 7,500. Since 7,500 is a quarter of 30,000,
        // the first quartile is reached.
        listener.onDurationUpdate(30_000)
        listener.onProgressUpdate(0, 1_000)
        listener.onProgressUpdate(7_500, 9_000)
        // Pausing with reason auto is expected to send video_pause.
        player.pause("auto")

        // The attached player may report its own position 0 first.
        assertEquals(listOf("duration 30000", "at 0", "at 7500"), heard.takeLast(3))
        // The session records a time for the first quartile once 7,500 of 30,000 ms has played.
        assertTrue(ad.adSession.adEventTime("video_first_quartile") > 0)
        TestAds.await { TestAds.events().containsAll(listOf("video_start", "video_first_quartile", "video_pause")) }
    }

    @Test
    fun videoRendererPlaysOnlyWhenItsAdAsks() {
        val cover = TestAds.server.url("/cover.png").toString()
        val video = JSONObject().put("videoUrl", TestAds.server.url("/video.mp4").toString())
        // The video JSON is copied before coverUrl and autoplay are added, so the later plain load
        // keeps neither.
        val view = bind(load("VIDEO", "videoItem" to JSONObject(video.toString()).put("coverUrl", cover).put("isPlayAutomatically", true)))
        val renderer = renderer(view) as MediaViewVideoRenderer
        val player = renderer.findViewById<VideoPlayerView>(R.id.video_player)!!
        // The visibility tracker's report, in pixels, as a device gives it
        val visible = MediaViewVideoRenderer::class.java.getDeclaredMethod("onVisibilityChanged", Long::class.java, Long::class.java)
            .apply { isAccessible = true }
        val looper = shadowOf(Looper.getMainLooper())

        // Scrolled out during the cover's delay, then back: autoplay waits the delay again
        visible.invoke(renderer, 100L, 100L)
        looper.idleFor(Duration.ofMillis(500))
        visible.invoke(renderer, 0L, 100L)
        visible.invoke(renderer, 100L, 100L)
        looper.idleFor(Duration.ofMillis(500))
        assertFalse(player.isPlaying)
        looper.idleFor(Duration.ofMillis(600))
        assertTrue(player.isPlaying)

        // The same view bound to an ad without autoplay does not go on playing
        view.setNativeAd(load("VIDEO", "videoItem" to video))
        looper.idle()
        assertFalse(player.isPlaying)
    }

    @Test
    fun videoWithInlinePlaybackOffShowsImageRenderer() {
        val ad = load("VIDEO", "videoItem" to JSONObject().put("videoUrl", TestAds.server.url("/v.mp4").toString()))
        // Inline playback is disabled before binding, so a VIDEO ad is expected to render as an
        // image.
        AdFeatures.setVideoInlinePlaybackEnabled(ad, false)
        assertTrue(renderer(bind(ad)) is MediaViewImageRenderer)
    }

    @Test
    fun addonCloseReachesAddonListener() {
        // A display_card addon with displayTime 5, read back below as the addon's duration.
        val addon = JSONObject().put("type", "display_card").put("displayTime", 5)
            .put("imageUrl", TestAds.server.url("/card.png").toString())
        val ad = load("IMAGE", "addonItem" to addon)
        var dismissed = 0
        ad.addonListener = object : AddonListener {
            override fun onAddonDismiss() { dismissed++ }
        }
        val view = bind(ad)
        assertEquals(5, ad.addon!!.duration)
        // Tapping the addon's close button should notify the listener exactly once.
        view.addonView!!.findViewById<ImageView>(R.id.addon_close)!!.performClick()
        assertEquals(1, dismissed)
    }

    @Test
    fun hidingAndUnhidingRecordOnceEach() {
        val ad = load("IMAGE")
        // Each call is made twice, yet only one hide_ad and one unhide_ad are expected on the
        // server.
        ad.onAdHidden("not_interested")
        ad.onAdHidden("again")
        ad.onAdUnhidden()
        ad.onAdUnhidden()
        TestAds.await { "hide_ad" in TestAds.events() && "unhide_ad" in TestAds.events() }
        // A short pause after both events arrive lets any duplicate request land before counting.
        Thread.sleep(200)
        // endsWith matches both hide_ad and unhide_ad, and sorting fixes their order for the
        // comparison.
        assertEquals(listOf("hide_ad", "unhide_ad"), TestAds.events().filter { it.endsWith("hide_ad") }.sorted())
    }
}
