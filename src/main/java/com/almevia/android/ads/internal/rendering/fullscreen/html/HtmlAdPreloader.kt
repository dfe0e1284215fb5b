package com.almevia.android.ads.internal.rendering.fullscreen.html

import android.content.Context
import com.almevia.android.ads.internal.InterstitialAdImpl
import com.almevia.android.ads.internal.rendering.InterstitialWebView
import com.almevia.android.ads.internal.util.mainHandler

/**
 * Preloads the first HTML page for an interstitial ad in a background WebView
 * before the fullscreen activity starts.
 *
 * Creates an offscreen WebView, attaches the JS interface, loads the page,
 * and calls back when the page is ready (or on error or timeout).
 */
internal class HtmlAdPreloader(
    private val context: Context,
    private val ad: InterstitialAdImpl
) {
    companion object {
        private const val TIMEOUT_MS = 15_000L
    }

    /**
     * Result of a successful preload: the WebView holding the page,
     * with its bridge already registered.
     */
    data class PreloadedPage(
        val webView: InterstitialWebView,
        val bridge: NovaNativeBridge,
        val pageIndex: Int
    )

    /**
     * Start preloading. [onComplete] is called with the list of preloaded
     * pages (empty if preloading failed or timed out).
     */
    fun preload(onComplete: (List<PreloadedPage>) -> Unit) {
        val pages = ad.adSession.ad.creative.htmlPages

        // Only the first page is preloaded
        val firstPage = pages.getOrNull(0) ?: run {
            onComplete(emptyList())
            return
        }

        val wv = InterstitialWebView(context.applicationContext).apply {
            settings.mediaPlaybackRequiresUserGesture = false
        }

        // Register the bridge before any content is loaded
        val bridge = NovaNativeBridge(wv, ad)
        wv.addJavascriptInterface(bridge, "novaNativeBridge")

        /**
         * Ensures onComplete runs only once, whichever of page load, fatal error or timeout comes
         * first.
         */
        var completed = false

        val timeoutRunnable = Runnable {
            if (!completed) {
                completed = true
                wv.destroy()
                onComplete(emptyList())
            }
        }

        wv.onPageLoaded = {
            if (!completed) {
                completed = true
                mainHandler.removeCallbacks(timeoutRunnable)
                // The WebView is not destroyed here; the caller receives it and owns it from now
                // on.
                onComplete(listOf(PreloadedPage(wv, bridge, 0)))
                // Once handed off, and until the adapter takes the page, a fatal error drops the
                // preloaded pages and destroys this WebView
                wv.onAdFatalError = {
                    ad.preloadedPages = null
                    wv.destroy()
                }
            }
        }

        wv.onAdFatalError = {
            if (!completed) {
                completed = true
                mainHandler.removeCallbacks(timeoutRunnable)
                wv.destroy()
                onComplete(emptyList())
            }
        }

        /**
         * Empty html means fetch by url; otherwise the html is loaded with url as base, so
         * relative links resolve against it.
         */
        if (firstPage.html.isEmpty()) {
            wv.loadUrl(firstPage.url)
        } else {
            wv.loadDataWithBaseURL(firstPage.url, firstPage.html, "text/html", "UTF-8", null)
        }

        /**
         * If neither load nor error arrives within 15 s, the WebView is destroyed and an empty
         * list is returned.
         */
        mainHandler.postDelayed(timeoutRunnable, TIMEOUT_MS)
    }
}
