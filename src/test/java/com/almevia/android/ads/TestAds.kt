package com.almevia.android.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import com.almevia.android.ads.interstitial.InterstitialAd
import com.almevia.android.ads.interstitial.InterstitialAdListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Test support shared by every test: one local ad server for the whole sandbox (NovaSdk keeps the
 * first apiServer it is given), ad responses in the shape GetAdsTask2 parses, loads and host
 * activities as an app has them, and a wait that runs the main looper.
 */
object TestAds {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Every request the server received, in order. */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    /** What the server answers to GET {apiServer}/ads; /logAdEvent and any other path get 200. */
    @Volatile
    var adsResponse: MockResponse = MockResponse().setBody(response())

    val server: MockWebServer by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests.add(request)
                    return if (request.requestUrl?.encodedPath == "/api/ads") adsResponse
                    else MockResponse().setBody("{}")
                }
            }
            start()
        }
    }

    /** Initializes the SDK against the local server and forgets earlier requests. */
    fun start(): String {
        val apiServer = server.url("/api").toString()
        NovaSdk.initialize(context, apiServer)
        requests.clear()
        return apiServer
    }

    /** Serves [body] as the next ad responses. */
    fun serve(body: String) {
        adsResponse = MockResponse().setBody(body)
    }

    /** A creative of [type] with a headline, an image and a click-through URL, plus [fields]. */
    fun creative(type: String, vararg fields: Pair<String, Any>) = JSONObject()
        .put("creativeType", type)
        .put("headline", "Headline")
        .put("body", "Body")
        .put("callToAction", "Install")
        .put("advertiser", "Advertiser")
        .put("imageUrl", server.url("/creative.png").toString())
        .put("ctrUrl", "https://advertiser.example/landing")
        .apply { fields.forEach { (k, v) -> put(k, v) } }

    /** One ad, available from now for an hour. */
    fun ad(creative: JSONObject, adId: String = "ad-1") = JSONObject()
        .put("requestId", "req-1")
        .put("adId", adId)
        .put("adsetId", "adset-1")
        .put("price", 1.5)
        .put("startTimeMs", System.currentTimeMillis() - 1000)
        .put("expirationMs", System.currentTimeMillis() + 3_600_000)
        .put("encryptedAdToken", "token-$adId")
        .put("creative", creative)

    /** A successful response carrying [ads]. */
    fun response(vararg ads: JSONObject): String =
        JSONObject().put("code", 0).put("ad", JSONArray(ads.toList())).toString()

    /** Server paths requested since [start], e.g. "/api/logAdEvent". */
    fun paths(): List<String> = requests.mapNotNull { it.requestUrl?.encodedPath }

    /** Event types sent to /logAdEvent since [start]. */
    fun events(): List<String> = requests
        .filter { it.requestUrl?.encodedPath == "/api/logAdEvent" }
        .mapNotNull { it.requestUrl?.queryParameter("event_type") }

    /**
     * Loads one ad through AdLoader.Builder as a host app does, e.g. `load<BannerAd> { forBannerAd(it) }`;
     * null when the load fails.
     */
    fun <T> load(unit: String = "unit-1", request: AdRequest = AdRequest.Builder().build(),
                 pick: AdLoader.Builder.(AdLoadListener<T>) -> AdLoader.Builder): T? {
        var ad: T? = null
        var failed = false
        AdLoader.Builder(context, unit).pick(object : AdLoadListener<T> {
            override fun onAdLoaded(ads: List<T>) { ad = ads.first() }
            override fun onAdLoadFailed(error: AdError) { failed = true }
        }).build()!!.loadAd(request)
        // The first load in a run starts the network stack cold, which can take a while.
        await(30_000) { ad != null || failed }
        return ad
    }

    /** A host activity in the foreground. */
    fun host(): Activity =
        foreground(Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get())

    /**
     * Puts [activity] in the foreground: Robolectric marks windows neither visible nor focused by
     * itself, and viewability reads both. Only the window's values are set: marking the window
     * visible makes Robolectric draw, and a canvas left by one test breaks a later one's.
     */
    fun <T : Activity> foreground(activity: T): T {
        val attachInfo = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }
            .get(activity.window.decorView)
        attachInfo.javaClass.getDeclaredField("mHasWindowFocus").apply { isAccessible = true }
            .setBoolean(attachInfo, true)
        attachInfo.javaClass.getDeclaredField("mWindowVisibility").apply { isAccessible = true }
            .setInt(attachInfo, View.VISIBLE)
        return activity
    }

    /** Starts the AdActivity that the last show() asked for, as the system would. */
    fun adActivity(): AdActivity = Robolectric.buildActivity(AdActivity::class.java,
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()

    /** Shows [ad] over a host activity and starts its AdActivity; [onImpressed] and [onDismissed] hear the listener. */
    fun show(ad: InterstitialAd, onImpressed: () -> Unit = {}, onDismissed: () -> Unit): AdActivity {
        ad.setAdListener(object : InterstitialAdListener {
            override fun onAdImpressed() = onImpressed()
            override fun onAdClicked() {}
            override fun onAdDismissed() = onDismissed()
        })
        ad.show(host())
        return adActivity()
    }

    /** A main-frame GET of [url] that the user's tap started, as a WebView hands it to its client. */
    fun webRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The URL of the next view intent started, e.g. a click-through opened in a browser. */
    fun openedUrl(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /** Runs the main looper until [done] holds, failing after [timeoutMs]. */
    fun await(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
