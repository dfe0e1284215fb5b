package com.almevia.android.ads.internal.rendering.fullscreen.html

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.almevia.android.ads.internal.BaseAdImpl

/**
 * The object HTML pages reach as `novaNativeBridge`. WebView calls its methods on a background
 * thread, so each one is posted to the view's UI thread.
 */
internal class NovaNativeBridge(private val webView: WebView, @Suppress("unused") ad: BaseAdImpl) {
    var onAdClickThrough: ((String?, String?) -> Unit)? = null
    var close: (() -> Unit)? = null

    @JavascriptInterface
    fun clickThrough(url: String?, clickAreaName: String?) {
        webView.post { onAdClickThrough?.invoke(url, clickAreaName) }
    }

    @JavascriptInterface
    fun close() {
        webView.post { close?.invoke() }
    }
}
