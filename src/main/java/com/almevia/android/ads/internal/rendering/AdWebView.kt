/*
 * Hosts ad HTML in a WebView and reports ad interactions to the owner through two optional
 * callbacks. Setup runs in init: the shared WebViews helper configures the view, then a custom
 * client catches user-initiated navigations and hands their URLs to onAdClickThrough. Calling
 * enableMraid adds an MraidController whose open, close and unload events feed the same callbacks.
 * destroy tears down the WebView first and then releases the controller.
 */
package com.almevia.android.ads.internal.rendering

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.almevia.android.ads.internal.rendering.mraid.MraidCallback
import com.almevia.android.ads.internal.rendering.mraid.MraidController
import com.almevia.android.ads.internal.rendering.mraid.data.PlacementType
import com.almevia.android.ads.internal.util.WebViews

internal class AdWebView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = android.R.attr.webViewStyle,
) : BaseWebView(
  context,
  attrs,
  defStyleAttr
) {

  var onAdClickThrough: ((String) -> Unit)? = null
  var onAdClose: (() -> Unit)? = null

  private var mraidController: MraidController? = null

  init {
    WebViews.setupAdWebView(this)

    webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
      ): Boolean {
        // A navigation counts as a click-through only if it is not a redirect and came from a user
        // gesture; null arguments, redirects and script-driven loads fall back to default
        // handling.
        if (view == null || request == null || request.isRedirect || !request.hasGesture()) {
          return super.shouldOverrideUrlLoading(view, request)
        }
        onAdClickThrough?.invoke(request.url.toString())
        // Returning true stops the WebView from loading the URL itself, so the callback's owner
        // handles the click-through.
        return true
      }

      @RequiresApi(Build.VERSION_CODES.O)
      override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
      ): Boolean = WebViews.onRenderProcessGone(view, detail)
    }
  }

  fun enableMraid(isInterstitial: Boolean = false) {
    // The elvis operator makes repeated calls no-ops, so the first call fixes the placement type
    // and later isInterstitial values are ignored.
    mraidController = mraidController ?: MraidController(
      view = this,
      placementType = if (isInterstitial) PlacementType.INTERSTITIAL else PlacementType.INLINE,
      callback = MraidCallback().apply {
        // An open request with a null URL is forwarded as an empty string.
        onOpen = {
          onAdClickThrough?.invoke(it.orEmpty())
        }
        onClose = {
          onAdClose?.invoke()
        }
        // Unload and close both end the ad the same way, through onAdClose.
        onUnload = {
          onAdClose?.invoke()
        }
      },
    )
  }

  fun loadHtml(html: String, baseUrl: String? = null) {
    loadDataWithBaseURL(baseUrl, html, null, null, null)
  }

  override fun destroy() {
    // The controller is released only after the WebView is destroyed, and the reference is then
    // cleared.
    super.destroy()
    mraidController?.destroy()
    mraidController = null
  }
}
