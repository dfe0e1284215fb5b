/*
 * Binds one view to an OMID ad session. The constructor registers the view and its friendly
 * obstructions. A small state machine then moves the session from idle to started (session start
 * plus loaded event), to impressed (impression event), to stopped (session finish). The factories
 * build HTML, native display or native video sessions through OMSDKUtil, and they return null when
 * no session is produced or anything throws. Callers must call startTracking before
 * trackImpression, because an impression on an idle tracker is dropped.
 */
package com.almevia.android.ads.internal.util.viewability

import android.view.View
import android.webkit.WebView
import com.iab.omid.library.newsbreak1.adsession.AdEvents
import com.iab.omid.library.newsbreak1.adsession.AdSession
import com.iab.omid.library.newsbreak1.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.newsbreak1.adsession.media.Position
import com.iab.omid.library.newsbreak1.adsession.media.VastProperties
import com.almevia.android.ads.internal.domain.AdVerification

/**
 * This class is our OMSDK integration: it registers the ad view with an OMID ad session and
 * reports the session's start, load, impression and finish.
 */
internal class OMTracker(private val adView: View, private val adSession: AdSession, private val mediaExtras: MediaExtras? = null) {

    /**
     * A skipOffset below zero marks the media as not skippable, and isAutoPlay is passed straight
     * into the VAST properties.
     */
    data class MediaExtras(val isAutoPlay: Boolean = false, val skipOffset: Float = -1f)

    companion object {

        /**
         * States only move forward: IDLE to STARTED to IMPRESSED, with STOPPED reachable from
         * STARTED or IMPRESSED.
         */
        const val STATE_IDLE = 0
        const val STATE_STARTED = 1
        const val STATE_IMPRESSED = 2
        const val STATE_STOPPED = 3

        /* Factory method to create an OMTracker for a WebView display Ad type. */
        fun createWebViewDisplayTracker(webView: WebView, adView: View = webView): OMTracker? {
            // Any exception, including one from registerAdView in the tracker's init, becomes null
            // instead of propagating.
            return try {
                val adSession = OMSDKUtil.createHtmlAdSession(webView)
                if (adSession != null) {
                    OMTracker(adView, adSession)
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

        /* Factory method to create an OMTracker for a Native display Ad type. */
        fun createNativeDisplayTracker(adView: View, adVerifications: List<AdVerification>): OMTracker? {
            return try {
                // Only the verification script URLs are passed on, and an empty list still goes to
                // session creation.
                val jsList = adVerifications.map { it.javascriptResourceUrl }
                val adSession = OMSDKUtil.createNativeAdSession(adView.context, jsList)
                if (adSession != null) {
                    OMTracker(adView, adSession)
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Unlike the display factories, this one passes extras, so the tracker gets a mediaEvents
         * wrapper and sends VAST properties with the loaded event.
         */
        fun createNativeVideoTracker(adView: View, adVerifications: List<AdVerification>, extras: MediaExtras): OMTracker? {
            return try {
                val jsList = adVerifications.map { it.javascriptResourceUrl }
                val adSession = OMSDKUtil.createNativeVideoSession(adView.context, jsList)
                if (adSession != null) {
                    OMTracker(adView, adSession, extras)
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    private var state = STATE_IDLE
    private val adEvents = AdEvents.createAdEvents(adSession)
    /**
     * Null for display trackers, because only the video factory supplies MediaExtras.
     */
    val mediaEvents: OMMediaEvents? = if(mediaExtras != null) OMMediaEvents(adSession) else null

    init {
        // Registration happens during construction, before startTracking can start the session.
        adSession.registerAdView(adView)
        OMSDKUtil.addFriendlyObstructions(adView, adSession)
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String = "") {
        adSession.addFriendlyObstruction(view, purpose, reason)
    }

    fun removeFriendlyObstruction(view: View) {
        adSession.removeFriendlyObstruction(view)
    }

    /** Starts the ad session and reports the ad as loaded; only has an effect on an idle tracker. */
    fun startTracking() {
        changeState(STATE_STARTED)
    }
    /** Finishes the ad session. A stop is terminal. */
    fun stopTracking() {
        changeState(STATE_STOPPED)
    }

    /**
     * Takes effect only after startTracking, and only once: a repeat call or a call after stop is
     * ignored.
     */
    fun trackImpression() {
        changeState(STATE_IMPRESSED)
    }

    private fun changeState(newState: Int) {
        // The session must start before the loaded event is sent, and only an idle tracker can
        // start, so a stopped tracker cannot be restarted.
        if (newState == STATE_STARTED && state == STATE_IDLE) {
            adSession.start()
            if(mediaExtras != null) adEvents.loaded(createVastProperties(mediaExtras)) else adEvents.loaded()
            state = newState
        } else if (newState == STATE_IMPRESSED && state == STATE_STARTED) {
            // Reached only from STARTED, so the impression is reported at most once per tracker.
            adEvents.impressionOccurred()
            state = newState
        } else if (newState == STATE_STOPPED && (state != STATE_IDLE && state != STATE_STOPPED)) {
            // Stopping an idle tracker does nothing, and a second stop is ignored, so finish runs
            // at most once.
            adSession.finish()
            state = newState
        }
    }

    private fun createVastProperties(extras: MediaExtras): VastProperties {
        // For example, skipOffset 5f gives skippable properties with a 5-second offset, while the
        // default -1f gives non-skippable ones. Both use the standalone position.
        return if(extras.skipOffset >= 0f ) VastProperties.createVastPropertiesForSkippableMedia(extras.skipOffset, extras.isAutoPlay, Position.STANDALONE) else VastProperties.createVastPropertiesForNonSkippableMedia(extras.isAutoPlay, Position.STANDALONE)
    }
}
