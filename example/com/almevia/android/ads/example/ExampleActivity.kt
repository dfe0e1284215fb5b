/*
 * Builds a vertical layout, initializes the SDK with the server from the nova.apiServer system
 * property, then starts four ad loads that share one request. The banner and native views go into
 * the layout, the interstitial is shown once loaded, and the app-open ad only gets a listener.
 * Every load result and listener event is logged under TAG, which ExampleRun reads to follow
 * progress.
 */
package com.almevia.android.ads.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import com.almevia.android.ads.AdError
import com.almevia.android.ads.AdLoadListener
import com.almevia.android.ads.AdLoader
import com.almevia.android.ads.AdRequest
import com.almevia.android.ads.NovaSdk
import com.almevia.android.ads.appopen.AppOpenAd
import com.almevia.android.ads.appopen.AppOpenAdListener
import com.almevia.android.ads.banner.BannerAd
import com.almevia.android.ads.banner.BannerAdListener
import com.almevia.android.ads.interstitial.InterstitialAd
import com.almevia.android.ads.interstitial.InterstitialAdListener
import com.almevia.android.ads.nativead.MediaView
import com.almevia.android.ads.nativead.NativeAd
import com.almevia.android.ads.nativead.NativeAdListener
import com.almevia.android.ads.nativead.NativeAdView

/**
 * Example host app: initializes the SDK with the ad server named by the `nova.apiServer` setting,
 * loads a banner, a native, an interstitial and an app-open ad, adds the banner and native views
 * to its layout, shows the interstitial, and logs what each listener receives.
 */
class ExampleActivity : Activity() {

    private lateinit var layout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)

        // Fails with an IllegalArgumentException saying "set nova.apiServer" when the property is
        // unset, before any SDK call.
        val apiServer = requireNotNull(System.getProperty("nova.apiServer")) { "set nova.apiServer" }
        NovaSdk.initialize(this, apiServer, object : NovaSdk.InitCallback {
            override fun onInitialized() = log("initialized with $apiServer")
        })

        val request = AdRequest.Builder().build()
        // The loads start as soon as initialize returns, without waiting for onInitialized; if
        // build() returns null, the !! throws instead of loading.
        AdLoader.Builder(this, "example-banner").forBannerAd(loaded<BannerAd>("banner") { ad ->
            ad.setAdListener(Events("banner"))
            // -1 is MATCH_PARENT, so the banner spans the width at 150 px high.
            layout.addView(ad.getAdView(), LinearLayout.LayoutParams(-1, 150))
        }).build()!!.loadAd(request)
        AdLoader.Builder(this, "example-native").forNativeAd(loaded<NativeAd>("native") { ad ->
            ad.setAdListener(Events("native"))
            layout.addView(nativeAdView(ad))
        }).build()!!.loadAd(request)
        AdLoader.Builder(this, "example-interstitial").forInterstitialAd(loaded<InterstitialAd>("interstitial") { ad ->
            ad.setAdListener(Events("interstitial"))
            ad.show(this)
        }).build()!!.loadAd(request)
        // The app-open ad is loaded and given a listener but is not shown here.
        AdLoader.Builder(this, "example-app-open").forAppOpenAd(loaded<AppOpenAd>("app_open") { ad ->
            ad.setAdListener(Events("app_open"))
        }).build()!!.loadAd(request)
    }

    /**
     * Each asset view is assigned and added to the content column before setNativeAd runs, so the
     * ad is bound to a view whose asset views are already set.
     */
    private fun nativeAdView(ad: NativeAd) = NativeAdView(this).apply {
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        headlineView = TextView(context).apply { text = ad.headline }.also { content.addView(it) }
        bodyView = TextView(context).apply { text = ad.body }.also { content.addView(it) }
        callToActionView = TextView(context).apply { text = ad.callToAction }.also { content.addView(it) }
        mediaView = MediaView(context).also { content.addView(it, LinearLayout.LayoutParams(-1, 300)) }
        addView(content)
        setNativeAd(ad)
    }

    /**
     * Every result is logged, but only the first loaded ad is passed to use; an empty list passes
     * nothing.
     */
    private fun <T> loaded(format: String, use: (T) -> Unit) = object : AdLoadListener<T> {
        override fun onAdLoaded(ads: List<T>) {
            log("$format: onAdLoaded(${ads.size} ad)")
            ads.firstOrNull()?.let(use)
        }

        // Both outcomes log a message containing "onAdLoad", so ExampleRun counts one line per
        // format whichever way the load ends.
        override fun onAdLoadFailed(error: AdError) = log("$format: onAdLoadFailed(${error.code})")
    }

    /**
     * One class serves all four listener interfaces, and format only labels the log lines.
     */
    private inner class Events(private val format: String) :
        BannerAdListener, NativeAdListener, InterstitialAdListener, AppOpenAdListener {
        override fun onAdImpressed() = log("$format: onAdImpressed")
        override fun onAdClicked() = log("$format: onAdClicked")
        override fun onAdDismissed() = log("$format: onAdDismissed")
    }

    private fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        const val TAG = "NovaExample"
    }
}
