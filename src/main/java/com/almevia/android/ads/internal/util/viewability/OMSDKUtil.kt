package com.almevia.android.ads.internal.util.viewability

import android.content.Context
import android.view.View
import android.webkit.WebView
import com.almevia.android.ads.R
import com.iab.omid.library.newsbreak1.adsession.AdSession
import com.iab.omid.library.newsbreak1.adsession.AdSessionConfiguration
import com.iab.omid.library.newsbreak1.adsession.AdSessionContext
import com.iab.omid.library.newsbreak1.adsession.CreativeType
import com.iab.omid.library.newsbreak1.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.newsbreak1.adsession.Owner

/**
 * Builds OM SDK ad sessions for our ad types and injects the OM service script into HTML ads.
 */
internal object OMSDKUtil {

    /** The OM service script, shipped by the app in its assets. */
    private const val OMSDK_JS = "omsdk-v1.js"

    /** The page's own scripts report the impression, so nothing is reported natively. */
    fun createHtmlAdSession(webView: WebView): AdSession? = AdSession.createAdSession(
        AdSessionConfiguration(CreativeType.HTML_DISPLAY, Owner.JAVASCRIPT, Owner.NONE),
        AdSessionContext.createHtmlAdSessionContext(webView)
    )

    fun createNativeAdSession(context: Context, jsList: List<String>): AdSession? = AdSession.createAdSession(
        AdSessionConfiguration(CreativeType.NATIVE_DISPLAY, Owner.NATIVE, Owner.NONE),
        AdSessionContext.createNativeAdSessionContext(jsList)
    )

    /** Video sessions also report their media events natively. */
    fun createNativeVideoSession(context: Context, jsList: List<String>): AdSession? = AdSession.createAdSession(
        AdSessionConfiguration(CreativeType.VIDEO, Owner.NATIVE, Owner.NATIVE),
        AdSessionContext.createNativeAdSessionContext(jsList)
    )

    /** The dismiss and feedback buttons drawn over an ad do not count against its viewability. */
    fun addFriendlyObstructions(adView: View, adSession: AdSession) {
        adView.findViewById<View>(R.id.ad_dismiss)?.let { adSession.addFriendlyObstruction(it, FriendlyObstructionPurpose.CLOSE_AD, "dismiss") }
        adView.findViewById<View>(R.id.ad_feedback)?.let { adSession.addFriendlyObstruction(it, FriendlyObstructionPurpose.OTHER, "feedback") }
    }

    /**
     * Puts the service script first in the page, right after <head> or <html> when there is one.
     * Without the script in the assets the HTML is returned unchanged.
     */
    fun injectScriptContentIntoHtml(context: Context, html: String): String {
        val js = runCatching { context.assets.open(OMSDK_JS).bufferedReader().use { it.readText() } }.getOrNull() ?: return html
        val tag = Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE).find(html) ?: Regex("<html\\b[^>]*>", RegexOption.IGNORE_CASE).find(html)
        val at = tag?.range?.last?.plus(1) ?: 0
        return html.substring(0, at) + "<script type=\"text/javascript\">$js</script>" + html.substring(at)
    }
}
