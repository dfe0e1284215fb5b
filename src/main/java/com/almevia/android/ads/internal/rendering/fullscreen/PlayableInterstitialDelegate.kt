/*
 * Shows a playable ad as an interstitial, with a round advertiser icon, the advertiser name and a
 * dismiss control around an MRAID web view. onCreate inflates the layout, looks up the views,
 * renders the ad and then registers an AdViewHelper on the web view. Closing, whether from the
 * page or from the dismiss control, goes through dismiss. onDestroy unregisters the helper before
 * it blanks and destroys the web view.
 */
package com.almevia.android.ads.internal.rendering.fullscreen

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.rendering.AdWebView
import com.almevia.android.ads.internal.util.AdViewHelper

internal class PlayableInterstitialDelegate(activity: AdActivity, private val ad: BaseAdImpl) :
    BaseInterstitialDelegate(activity, ad) {

    private var adWebView: AdWebView? = null
    private var adIconView: ImageView? = null
    private var advertiserView: TextView? = null
    private var adDismissView: View? = null

    private var adViewHelper: AdViewHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout._nova_playable_ads)
        initLayout()

        // A non-native ad is wrapped in a new NativeAdImpl from its session, and only that new
        // object gets the ad's extras.
        val nativeAd = ad as? NativeAdImpl ?: NativeAdImpl(ad.adSession)
            .also { it.setExtras(ad.extras) }
        render(nativeAd)

        // No helper is created when the layout has no web view; the helper is registered with the
        // original ad, not the wrapper.
        adViewHelper = adWebView?.let { AdViewHelper(it) }
        adViewHelper?.register(ad)
    }

    private fun initLayout() {
        adWebView = findViewById<AdWebView>(R.id.ad_playable)?.also {
            // Media in the playable will not start playing until the user interacts with it.
            it.settings.mediaPlaybackRequiresUserGesture = true
            it.onAdClickThrough = ::onAdClickThrough
            it.onAdClose = { dismiss() }
        }
        adIconView = findViewById(R.id.ad_icon)
        advertiserView = findViewById(R.id.ad_social_context)
        adDismissView = findViewById<View>(R.id.ad_dismiss)?.also { it.setOnClickListener { dismiss() } }
    }

    private fun render(ad: NativeAdImpl) {
        adIconView?.let {
            val iconUrl = ad.icon?.uri
            // Glide is called even when the icon URL is null.
            Glide.with(context)
                .load(iconUrl)
                .circleCrop()
                .into(it)
            // Hide the icon view when there is no icon URL.
            it.visibility = if (iconUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        advertiserView?.text = ad.advertiser
        adWebView?.enableMraid(true)
        // Nothing loads unless the creative has a playable with a URL.
        ad.creative.playable?.url?.let { adWebView?.loadUrl(it) }
    }

    private fun onAdClickThrough(@Suppress("UNUSED_PARAMETER") clickThroughUrl: String) {
        // The click is reported against the web view with the label "playable".
        adWebView?.let { ad.onAdClicked(it, "playable") }
    }

    override fun onResume() {
        super.onResume()
        adWebView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        adWebView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The helper is unregistered while the web view still exists.
        adViewHelper?.unregister()
        adWebView?.loadUrl("about:blank") // stop loading resources
        adWebView?.destroy() // free up resources
    }

}
