/*
 * Routes an ad click to its destination. handleClick takes the explicit URL or, failing that, the
 * creative's click-through URL, and the creative's browser option decides the path: start
 * BrowserActivity with the ad's identifiers as extras, or open the URL outside the app. Both paths
 * add FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, because Android requires a new
 * task to start an activity from any other context. Launch failures are caught, so a click never
 * throws back to the caller.
 */
package com.almevia.android.ads.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import com.almevia.android.ads.AdFeatures
import com.almevia.android.ads.browser.BrowserActivity
import com.almevia.android.ads.browser.BrowserMediaHeader
import com.almevia.android.ads.internal.domain.BrowserOption
import com.almevia.android.ads.internal.domain.CampaignObjective
import com.almevia.android.ads.nativead.MediaView
import com.almevia.android.ads.nativead.NativeAd

/**
 * The view is kept only so openAdInWebView can check whether the click came from a MediaView. The
 * context defaults to that view's context.
 */
class AdClickHandler(private val view: View, private val context: Context = view.context) {
    fun handleClick(ad: BaseAdImpl, url: String? = null) {
        val creative = ad.adSession.ad.creative
        // A null or empty url argument falls back to the creative. For example, handleClick(ad,
        // "") opens creative.clickThroughUrl, and if that is empty too, nothing opens.
        val clickThroughUrl = if (url.isNullOrEmpty()) creative.clickThroughUrl else url
        if (clickThroughUrl.isEmpty()) return

        // Browser options other than IN_APP and BROWSER leave the click without navigation.
        when (creative.browserOption) {
            BrowserOption.IN_APP -> openAdInWebView(context, clickThroughUrl, ad)
            BrowserOption.BROWSER -> openAdInBrowser(context, clickThroughUrl)
            else -> return
        }
    }

    private fun openAdInBrowser(context: Context, url: String) {
        val uri = Uri.parse(url)
        try {
            // A Custom Tab is tried first. Any exception, such as no browser being able to handle
            // it, falls through to a plain ACTION_VIEW intent.
            val customTabsIntent = CustomTabsIntent.Builder().build()
            if (context !is Activity) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            customTabsIntent.launchUrl(context, uri)
        } catch (e: Exception) {
            try {
                Intent(Intent.ACTION_VIEW, uri).apply {
                    if (context !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }.also { intent ->
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
                // Ignore failures to open the URL in a browser
            }
        }
    }

    private fun openAdInWebView(context: Context, url: String, ad: BaseAdImpl) {
        val intent = Intent(context, BrowserActivity::class.java).apply {
            putExtra("url", url)
            putExtra("request_id", ad.requestId)
            putExtra("ad_id", ad.adId)
            putExtra("ad_unit_id", ad.adUnitId)
            putExtra("ad_clicked_at", ad.adSession.adClickedAt)
            putExtra("ad_token", ad.adSession.ad.encryptedAdToken)
            // This is true only when the creative's campaign objective is APP_CONVERSION.
            putExtra("is_app_install", ad.adSession.ad.creative.campaignObjective == CampaignObjective.APP_CONVERSION)
            putExtra("ad_bundle_id", ad.adSession.ad.creative.adBundleId)
            // The video continuation header is attached only for native ads. The click must come
            // from a MediaView, or inline video playback must be disabled for the ad, and even
            // then only for video creatives with isContinuePlay set to true.
            if (ad is NativeAdImpl && (view is MediaView || !AdFeatures.isVideoInlinePlaybackEnabled(ad))) {
                if (ad.creativeType == NativeAd.CreativeType.VIDEO && ad.creative.video?.isContinuePlay == true) {
                    BrowserMediaHeader.putAdToIntent(ad, this)
                }
            }
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Ignore failures to launch the in-app browser
        }
    }
}
