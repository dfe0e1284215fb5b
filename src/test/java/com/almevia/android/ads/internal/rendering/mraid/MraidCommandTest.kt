package com.almevia.android.ads.internal.rendering.mraid

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import com.almevia.android.ads.NovaSdk
import com.almevia.android.ads.TestAds
import com.almevia.android.ads.internal.rendering.AdWebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MraidCommandTest {

    /**
     * Each test instance gets a fresh activity and WebView.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = AdWebView(host).apply { enableMraid(); host.setContentView(this) }
    /**
     * The bridge is the object registered under the name the page script calls.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("MRAIDNativeBridge") as MraidJsToNativeBridge
    private val opened = mutableListOf<String>()

    init {
        // Records every URL a command tries to open as a click-through.
        webView.onAdClickThrough = { opened += it }
    }

    /** Posts [json] as the script would and returns the last script the native side ran. */
    private fun post(json: String): String? {
        // The main looper is drained so any reply posted back to the page has run. When no new
        // reply comes, lastEvaluatedJavascript still returns the previous one.
        bridge.postMessage(json)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * The script the native side runs to fire an MRAID error event with the message and the action
     * that failed.
     */
    private fun error(message: String, action: String) =
        "window.mraid && window.mraid._fireEvent('error', '$message', '$action')"

    @Test
    fun gatedCommandsNeedRecentTouchAndUnsupportedOnesReportErrors() {
        // Moving the clock three seconds on leaves no recent touch, so open is refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(error("Action requires user gesture", "open"),
            post("""{"action":"open","params":{"url":"https://advertiser.example"}}"""))
        // After this touch, expand and the unknown action are refused for lack of support, not for
        // lack of a gesture.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals(error("expand is not supported", "expand"), post("""{"action":"expand"}"""))
        assertEquals(error("Unsupported MRAID command", "foo"), post("""{"action":"foo","params":{"a":1}}"""))
        // malformed or action-less messages are dropped without a reply
        assertEquals(error("Unsupported MRAID command", "foo"), post("not json"))
        assertEquals(error("Unsupported MRAID command", "foo"), post("""{"params":{}}"""))
        // None of the commands reached the click-through callback.
        assertEquals(emptyList<String>(), opened)
    }

    @Test
    fun clientHandlesMraidUrlsAndServesTheScript() {
        var closed = false
        webView.onAdClose = { closed = true }
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, TestAds.webRequest("mraid://close")))
        assertTrue(closed)

        // A request for mraid.js, here on another host, is answered with a script instead of going
        // to the network.
        val js = client.shouldInterceptRequest(webView, TestAds.webRequest("https://cdn.example/mraid.js"))!!
        assertEquals("application/javascript", js.mimeType)
        val text = js.data.bufferedReader().readText()
        // The served script embeds the SDK version and posts its messages to the same bridge name
        // the native side registers.
        assertTrue(text.contains("sdkVersion: \"${NovaSdk.version}\""))
        assertTrue(text.contains("window.MRAIDNativeBridge.postMessage(JSON.stringify(message))"))
        assertTrue(text.contains("_setState: function"))
    }
}
