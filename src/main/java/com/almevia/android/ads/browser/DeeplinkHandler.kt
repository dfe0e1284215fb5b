/*
 * Opens a non-http link from a landing page by parsing it as an intent URI and starting it. If no
 * app handles it, the code tries an https fallback URL, then the Play Store app, then the store
 * web page through redirectTo. The Boolean result tells the caller whether the link was consumed.
 */
package com.almevia.android.ads.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import java.net.URLEncoder

/**
 * Opens non-network links from an ad landing page as intents, falling back to the
 * browser fallback URL or to the Play Store page of the target app.
 */
class DeeplinkHandler(private val adBundleId: String?, private val redirectTo: (String) -> Unit) {

    /**
     * Called after a store page opens, either because the started intent was a store details link
     * or because the Play Store app was launched as a fallback.
     */
    var onRedirectedToStore: (() -> Unit)? = null

    fun handle(context: Context, uri: Uri): Boolean {
        // http and https links are left to the caller by returning false.
        if (URLUtil.isNetworkUrl(uri.toString())) return false

        return try {
            val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            val browserFallbackUrl = intent.getStringExtra("browser_fallback_url")
            val marketReferrer = intent.getStringExtra("market_referrer")

            // Both extras were read above and are removed so they are not delivered to the target
            // app.
            intent.removeExtra("browser_fallback_url")
            intent.removeExtra("market_referrer")
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Without component and selector and with BROWSABLE required, the intent resolves only
            // to activities that accept browsable links.
            intent.component = null
            intent.selector = null

            try {
                context.startActivity(intent)
                intent.data?.getAppId()?.let { onRedirectedToStore?.invoke() }
                true
            } catch (e: ActivityNotFoundException) {
                if (!browserFallbackUrl.isNullOrEmpty() && URLUtil.isHttpsUrl(browserFallbackUrl)) {
                    redirectTo(browserFallbackUrl)
                    return true
                }
                // Example: no package in the intent, adBundleId com.x and market_referrer a=b give
                // a URL ending details?id=com.x&referrer=a%3Db.
                val bundleId = intent.`package` ?: adBundleId
                // With no bundle id, true is still returned although nothing was opened.
                if (!bundleId.isNullOrEmpty()) {
                    val marketWebUrl = if (marketReferrer.isNullOrEmpty()) {
                        "https://play.google.com/store/apps/details?id=$bundleId"
                    } else {
                        "https://play.google.com/store/apps/details?id=$bundleId&referrer=${URLEncoder.encode(marketReferrer)}"
                    }
                    try {
                        val marketIntent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(marketWebUrl)
                            setPackage("com.android.vending")
                        }
                        context.startActivity(marketIntent)
                        onRedirectedToStore?.invoke()
                    } catch (e: ActivityNotFoundException) {
                        redirectTo(marketWebUrl)
                    }
                    true
                } else true
            }
        } catch (ignored: Exception) {
            // Parse errors and any exception other than ActivityNotFoundException return false.
            false
        }
    }

    private fun Uri.getAppId() : String? {
        if (scheme == "market" && host == "details") return getQueryParameter("id")
        if (host == "play.google.com" && path == "/store/apps/details") return getQueryParameter("id")
        return null
    }
}
