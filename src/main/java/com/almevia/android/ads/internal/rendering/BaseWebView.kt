/*
 * Provides the common WebView setup for ad views. Init enables JavaScript and DOM storage, blocks
 * file and content access, and installs a chrome client through the WebViews helper. Third-party
 * cookies are accepted each time the view is attached. destroy detaches the view from its parent
 * before freeing it.
 */
package com.almevia.android.ads.internal.rendering

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.CookieManager
import com.almevia.android.ads.internal.util.WebViews
import android.webkit.WebView

abstract class BaseWebView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = android.R.attr.webViewStyle,
) : WebView(context, attrs, defStyleAttr) {

  init {
    enableJavascriptCaching()
    restrictDeviceContentAccess()
    WebViews.setDisableJSChromeClient(this)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    try {
      // Any exception here is swallowed, so attaching goes on without third-party cookies.
      CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    } catch (e: Exception) {
    }
  }

  override fun destroy() {
    (parent as? ViewGroup)?.removeView(this)
    removeAllViews()
    super.destroy()
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun enableJavascriptCaching() {
    // Scripts cannot open new windows on their own, even though JavaScript is enabled below.
    settings.javaScriptCanOpenWindowsAutomatically = false
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
  }

  private fun restrictDeviceContentAccess() {
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.allowFileAccessFromFileURLs = false
    settings.allowUniversalAccessFromFileURLs = false
  }
}
