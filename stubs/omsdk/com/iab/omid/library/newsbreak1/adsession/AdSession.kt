// Stand-in for the Open Measurement SDK (an ad-verification service's SDK, not rebuilt): only the
// members this project calls. It measures nothing; it records the session's state and events.
package com.iab.omid.library.newsbreak1.adsession

import android.view.View
import android.webkit.WebView
import com.iab.omid.library.newsbreak1.adsession.media.VastProperties

enum class CreativeType { HTML_DISPLAY, NATIVE_DISPLAY, VIDEO }

enum class Owner { NATIVE, JAVASCRIPT, NONE }

enum class FriendlyObstructionPurpose { CLOSE_AD, OTHER }

class AdSessionConfiguration(val creativeType: CreativeType, val impressionOwner: Owner, val mediaEventsOwner: Owner)

/** A session measures either a WebView, whose page runs the scripts, or a native view with verification script URLs. */
class AdSessionContext private constructor(val webView: WebView?, val verificationScriptUrls: List<String>) {
    companion object {
        fun createHtmlAdSessionContext(webView: WebView) = AdSessionContext(webView, emptyList())
        fun createNativeAdSessionContext(verificationScriptUrls: List<String>) = AdSessionContext(null, verificationScriptUrls)
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    var isStarted = false
        private set
    var isFinished = false
        private set
    var adView: View? = null
        private set
    val friendlyObstructions = mutableMapOf<View, FriendlyObstructionPurpose>()
    /** Ad and media events in the order they were reported. */
    val events = mutableListOf<String>()

    fun start() { isStarted = true }

    fun finish() { isFinished = true }

    fun registerAdView(view: View?) { adView = view }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, detailedReason: String?) {
        friendlyObstructions[view] = purpose
    }

    fun removeFriendlyObstruction(view: View) { friendlyObstructions.remove(view) }

    /** Events are accepted only between start and finish. */
    internal fun record(event: String) {
        check(isStarted && !isFinished) { "ad session is not running" }
        events += event
    }

    companion object {
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext) = AdSession(configuration, context)
    }
}

class AdEvents private constructor(private val adSession: AdSession) {
    fun loaded() = adSession.record("loaded")
    fun loaded(vastProperties: VastProperties) = adSession.record("loaded $vastProperties")
    fun impressionOccurred() = adSession.record("impression")

    companion object {
        fun createAdEvents(adSession: AdSession) = AdEvents(adSession)
    }
}
