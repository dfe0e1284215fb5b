/*
 * Shows HTML banner markup in an AdWebView that fills the banner, forwarding click-through URLs to
 * ad.onAdClicked. When the creative carries ad verifications, the OM SDK script is injected into
 * the markup before loading. An Open Measurement tracker for the WebView is created on first use,
 * started on each attach and stopped on detach.
 */
package com.almevia.android.ads.internal.rendering

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.almevia.android.ads.banner.BannerAdView
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.util.viewability.OMSDKUtil
import com.almevia.android.ads.internal.util.viewability.OMTracker

/**
 * Banner ad view which renders the HTML types creatives.
 * The ad view uses the WebView to render it.
 */
internal class BannerHtmlAdView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : BannerAdView(context, attrs, defStyleAttr) {

  private val webView = AdWebView(context)

  init {
    webView.onAdClickThrough = {
      ad?.onAdClicked(
        view = this,
        url = it
      )
    }
    webView.enableMraid()
    addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  override fun onRenderAd(adSession: AdSession?) {
    // A missing session, ad, creative or markup yields an empty string, and that is still loaded.
    var html = adSession?.ad?.creative?.adm.orEmpty()
    // This is the same verification check that decides whether omTracker exists, so the injected
    // script and the tracker go together.
    if (!adSession?.ad?.creative?.adVerifications.isNullOrEmpty()) {
      html = OMSDKUtil.injectScriptContentIntoHtml(
        context,
        html
      )
    }
    webView.loadHtml(html)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The first access resolves the lazy tracker from adSession as it is at that moment. A null
    // result is cached, so if no verifications are present on the first attach, tracking never
    // starts later.
    omTracker?.startTracking()
    // An impression is reported on every attach, not only the first.
    omTracker?.trackImpression()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    omTracker?.stopTracking()
  }

  private val omTracker: OMTracker? by lazy {
    if (adSession?.ad?.creative?.adVerifications.orEmpty().isNotEmpty()) {
      OMTracker.createWebViewDisplayTracker(webView)
    } else {
      null
    }
  }
}
