/*
 * Shows a playable ad full screen inside an AdActivity, under a toolbar with a back control and
 * the advertiser as title. onCreate must run its steps in order: it makes the window draw edge to
 * edge, inflates the layout, looks up the views, and only then renders the ad into them. The web
 * view's callbacks send a click-through to ad.onAdClicked and a close request to finish. The
 * resume, pause and destroy lifecycle calls are passed on to the web view.
 */
package com.almevia.android.ads.internal.rendering.fullscreen

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.view.WindowCompat

import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.domain.PlayableActionBarFormat
import com.almevia.android.ads.internal.rendering.AdWebView
import com.almevia.android.ads.internal.util.Themes

internal class PlayableBrowserDelegate(activity: AdActivity, private val ad: BaseAdImpl)
    : BaseActivityDelegate(activity) {

    private var dismissView: View? = null
    private var titleView: TextView? = null
    private var adWebView: AdWebView? = null
    private var adActionBar: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindow()
        setContentView(R.layout._nova_playable_ads_browser)
        initLayout()

        // An ad that is already a NativeAdImpl is used as it is; any other ad is wrapped in a new
        // NativeAdImpl built from its session, and only that new object gets the ad's extras.
        val nativeAd = ad as? NativeAdImpl ?: NativeAdImpl(ad.adSession)
            .also { it.setExtras(ad.extras) }
        render(nativeAd)
    }

    private fun setupWindow() {
        // Content draws behind the system bars; the status bar icons are dark in day mode and
        // light in night mode.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView)
            ?.isAppearanceLightStatusBars = !Themes.isNightModeActive(activity)
        window.statusBarColor = activity.getColor(R.color._nova_browser_bg)
    }

    private fun initLayout() {
        dismissView = findViewById(R.id.toolbar_back)
        dismissView?.setOnClickListener { finish() }
        titleView = findViewById(R.id.toolbar_title)
        adWebView = findViewById<AdWebView>(R.id.ad_playable)?.also {
            it.onAdClickThrough = ::onAdClickThrough
            it.onAdClose = { finish() }
        }
        adActionBar = findViewById(R.id.ad_action_bar)
    }

    private fun render(ad: NativeAdImpl) {
        titleView?.text = ad.advertiser
        adWebView?.enableMraid(true)
        // With no playable in the creative, no page loads and the action bar is left as the layout
        // defines it.
        ad.creative.playable?.let { playable ->
            playable.url?.let { adWebView?.loadUrl(it) }
            // The action bar is styled and filled only for the BOTTOM format.
            if (playable.actionBarFormat == PlayableActionBarFormat.BOTTOM) {
                adActionBar?.let { actionBar ->
                    actionBar.setBackgroundColor(context.getColor(R.color._nova_browser_bg))
                    PlayableActionBarViewHolder(actionBar).render(ad)
                }
            }
        }
    }

    private fun onAdClickThrough(@Suppress("UNUSED_PARAMETER") clickThroughUrl: String) {
        // When the web view was not found, no click is reported.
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
        // Loading a blank page first stops the current page before the web view is destroyed.
        adWebView?.loadUrl("about:blank")
        adWebView?.destroy()
    }

}
