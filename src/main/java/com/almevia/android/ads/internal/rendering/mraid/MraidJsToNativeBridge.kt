package com.almevia.android.ads.internal.rendering.mraid

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.almevia.android.ads.internal.rendering.mraid.data.toCommand
import com.almevia.android.ads.internal.rendering.mraid.data.toMraidMessage
import org.json.JSONObject

/**
 * It handles MRAID command messages coming from the MRAID's JavaScript script running inside the
 * WebView and executes them.
 */
internal class MraidJsToNativeBridge(private val webView: WebView, private val handler: MraidCommandHandler) {

    /**
     * WebView calls JavascriptInterface methods on a background thread, not the UI thread.
     */
    @JavascriptInterface
    fun postMessage(json: String?) {
        if (json == null) return
        // Null input, malformed JSON and messages that toMraidMessage rejects are all dropped
        // without any reply to the script.
        val mraidMessage = runCatching { JSONObject(json).toMraidMessage() }
            .getOrNull()
            ?: return

        // The command handler always runs on the view's UI thread.
        webView.post {
            handler.handleMraidCommand(mraidMessage.toCommand())
        }
    }

}
