/*
 * Reports the loading of a playable ad as tracking events. Timings are measured from the session's
 * impression time, from the load start and from when the page became visible. The session values
 * are read once, at construction. The status only moves forward, so each event fires at most once,
 * and success and error shut each other out. onLoadStart should come before either outcome,
 * because delayStart subtracts loadStartTime, which is 0 until then.
 */
package com.almevia.android.ads.internal.tracking

import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.domain.PlayableExtras
import com.almevia.android.ads.internal.domain.TrackingEvent

internal class PlayableTracker(ad: BaseAdImpl) {

    private val adUnitId   = ad.adSession.adUnitId
    private val adToken    = ad.adSession.ad.encryptedAdToken
    private val adImpressedAt = ad.adSession.adImpressedAt

    private var loadStartTime   = 0L
    private var pageVisibleTime = 0L

    /**
     * Checks use >=, so once a result is reported a late onLoadStart is ignored too.
     */
    private var status = STATUS_IDLE

    companion object {
        const val STATUS_IDLE    = 0
        const val STATUS_STARTED = 1
        const val STATUS_LOADED  = 2
    }

    /**
     * Only the first call records a time; later calls keep the first timestamp.
     */
    fun onPageVisible() {
        if (pageVisibleTime <= 0) {
            pageVisibleTime = System.currentTimeMillis()
        }
    }

    fun onLoadStart() {
        if (status >= STATUS_STARTED) return
        status        = STATUS_STARTED
        loadStartTime = System.currentTimeMillis()

        // Here delayStart is the time from impression to load start: an impression at 1000 and a
        // start at 1500 give 500.
        EventTracker.fire(
            TrackingEvent(
                eventType   = "playable_load_start",
                adUnitId    = adUnitId,
                encryptedAdToken = adToken,
                delayStart  = loadStartTime - adImpressedAt
            )
        )
    }

    fun onLoadSuccess() {
        if (status >= STATUS_LOADED) return
        status = STATUS_LOADED

        val now = System.currentTimeMillis()
        // latencyMs is 0 when onPageVisible was never called.
        EventTracker.fire(
            TrackingEvent(
                eventType   = "playable_load_success",
                adUnitId    = adUnitId,
                encryptedAdToken = adToken,
                delayStart  = now - loadStartTime,
                extras      = PlayableExtras(
                    latencyMs = if (pageVisibleTime > 0) now - pageVisibleTime else 0L
                )
            )
        )
    }

    /**
     * Uses the same loaded state as onLoadSuccess, so whichever of the two runs first is the only
     * outcome reported.
     */
    fun onLoadError(reason: String) {
        if (status >= STATUS_LOADED) return
        status = STATUS_LOADED

        val now = System.currentTimeMillis()
        EventTracker.fire(
            TrackingEvent(
                eventType   = "playable_load_error",
                adUnitId    = adUnitId,
                encryptedAdToken = adToken,
                errorMessage = reason,
                delayStart  = now - loadStartTime,
                extras      = PlayableExtras(
                    latencyMs = if (pageVisibleTime > 0) now - pageVisibleTime else 0L
                )
            )
        )
    }
}
