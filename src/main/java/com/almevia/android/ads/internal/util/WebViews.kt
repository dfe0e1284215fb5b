package com.almevia.android.ads.internal.util

import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

internal object WebViews {

    /**
     * Ad page settings: no scroll bars or zoom, the page fits the view, nothing cached, and a
     * transparent background.
     */
    fun setupAdWebView(webView: WebView) {
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.setSupportZoom(false)
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Ad pages may not open JS dialogs: alert, confirm, prompt and beforeunload are cancelled.
     */
    fun setDisableJSChromeClient(webView: WebView) {
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?) =
                true.also { result?.cancel() }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?) =
                true.also { result?.cancel() }

            override fun onJsPrompt(
                view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?
            ) = true.also { result?.cancel() }

            override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?) =
                true.also { result?.cancel() }
        }
    }

    /**
     * The dead WebView is detached and destroyed, since it cannot be reused; true keeps the app
     * alive.
     */
    fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        view?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        return true
    }

    /**
     * A link with a scheme other than http/https, e.g. market://details?id=app or intent://...
     */
    fun isDeeplink(uri: String?): Boolean =
        !uri.isNullOrEmpty() && Uri.parse(uri).scheme != null && !URLUtil.isNetworkUrl(uri)

    /**
     * Position of the current page in the WebView's history, 0 for the first page.
     */
    fun getPageIndex(webView: WebView): Int = webView.copyBackForwardList().currentIndex.coerceAtLeast(0)

    /**
     * Share of the page read so far: the bottom edge of the view over the content height, 0..1; 0
     * while the content has no height.
     */
    fun getScrollDepth(webView: WebView): Float {
        val contentHeight = webView.contentHeight * webView.resources.displayMetrics.density
        if (contentHeight <= 0f) return 0f
        return ((webView.scrollY + webView.height) / contentHeight).coerceIn(0f, 1f)
    }
}
