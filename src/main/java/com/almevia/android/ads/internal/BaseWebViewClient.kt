/*
 * When a WebView's renderer process dies, this client detaches the view from its parent and
 * destroys it. It returns true so Android does not also kill the app process.
 */
package com.almevia.android.ads.internal

import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

abstract class BaseWebViewClient : WebViewClient() {
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        view?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        return true
    }
}
