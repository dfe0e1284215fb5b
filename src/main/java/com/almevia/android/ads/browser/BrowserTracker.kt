/*
 * Fires tracking events for the landing page opened by one ad click, driven by a status that only
 * moves forward, from idle through started, text loaded and all loaded to closed. Each log method
 * returns early once its own stage or a later one is reached, so each load event fires at most
 * once and nothing fires after close. Pause and resume form a separate numbered pair that can
 * repeat until close.
 */
package com.almevia.android.ads.browser

import com.almevia.android.ads.internal.domain.BrowserExtras
import com.almevia.android.ads.internal.domain.TrackingEvent
import com.almevia.android.ads.internal.tracking.EventTracker

/**
 * Reports landing-page lifecycle events for one ad click. duration in every event is
 * milliseconds elapsed since adClickedAt.
 */
class BrowserTracker(
    private val adUnitId: String,
    private val adClickedAt: Long,
    private val encryptedAdToken: String
) {

    companion object {
        // events
        private const val EVENT_BROWSER_START = "nova_landing_page_start"
        private const val EVENT_BROWSER_TEXT_LOAD = "nova_landing_page_text_load"
        private const val EVENT_BROWSER_ALL_LOAD = "nova_landing_page_all_load"
        private const val EVENT_BROWSER_CLOSE = "nova_landing_page_close"
        private const val EVENT_BROWSER_JUMP_OUT = "nova_landing_page_jump_out"
        private const val EVENT_BROWSER_JUMP_IN = "nova_landing_page_jump_in"

        /**
         * Ordered so the >= checks in the log methods can compare stages; the number is also sent
         * as status in BrowserExtras.
         */
        const val STATUS_IDLE = 0
        const val STATUS_STARTED = 1
        const val STATUS_TEXT_LOADED = 2
        const val STATUS_ALL_LOADED = 3
        const val STATUS_CLOSED = 4
    }

    /**
     * Counts pause events; 0 means no pause yet, which makes logPageResume do nothing.
     */
    private var resumedSeq = 0
    private var status = STATUS_IDLE
    /**
     * Position last reported by logPagePause, repeated in the next resume event.
     */
    private var pageIndex = 0
    private var scrollDepth = 0f

    fun logPageStart() {
        // Only record the first page start event.
        if (status >= STATUS_STARTED) {
            return
        }
        status = STATUS_STARTED
        // If the click was at 1,000 ms and this runs at 3,500 ms, duration is 2,500.
        EventTracker.fire(
            TrackingEvent(
                type = EVENT_BROWSER_START,
                adUnitId = adUnitId,
                encryptedAdToken = encryptedAdToken,
                duration = System.currentTimeMillis() - adClickedAt
            )
        )
    }

    fun logTextLoaded() {
        // This check does not require a prior start; if text loads first, status becomes
        // TEXT_LOADED and a later logPageStart is skipped.
        if (status >= STATUS_TEXT_LOADED) {
            return
        }
        status = STATUS_TEXT_LOADED
        EventTracker.fire(
            TrackingEvent(
                type = EVENT_BROWSER_TEXT_LOAD,
                adUnitId = adUnitId,
                encryptedAdToken = encryptedAdToken,
                duration = System.currentTimeMillis() - adClickedAt
            )
        )
    }

    fun logPageLoaded() {
        if (status >= STATUS_ALL_LOADED) {
            return
        }
        // Fires the text-load event first when it hasn't fired yet, so an all-load event is always
        // preceded by a text-load one.
        if (status < STATUS_TEXT_LOADED) {
            logTextLoaded()
        }
        status = STATUS_ALL_LOADED
        EventTracker.fire(
            TrackingEvent(
                type = EVENT_BROWSER_ALL_LOAD,
                adUnitId = adUnitId,
                encryptedAdToken = encryptedAdToken,
                duration = System.currentTimeMillis() - adClickedAt
            )
        )
    }

    fun logPageClose(reason: String, pageIndex: Int, scrollDepth: Float) {
        if (status >= STATUS_CLOSED) {
            return
        }
        // The close event fires before status becomes CLOSED, so it reports the stage the page had
        // reached; pageIndex and scrollDepth here are the arguments, not the stored fields.
        EventTracker.fire(
            TrackingEvent(
                type = EVENT_BROWSER_CLOSE,
                adUnitId = adUnitId,
                encryptedAdToken = encryptedAdToken,
                reason = reason,
                duration = System.currentTimeMillis() - adClickedAt,
                browserExtras = BrowserExtras(
                    status = status,
                    pageIndex = pageIndex,
                    scrollDepth = scrollDepth
                )
            )
        )
        status = STATUS_CLOSED
    }

    fun logPagePause(pageIndex: Int, scrollDepth: Float) {
        if (status >= STATUS_CLOSED) {
            return
        }
        this.pageIndex = pageIndex
        this.scrollDepth = scrollDepth
        // The new number goes with this jump-out and is reused by the next jump-in, so each pair
        // shares a seq: the first pause sends 1 and the resume after it also sends 1.
        resumedSeq++
        EventTracker.fire(
            TrackingEvent(
                type = EVENT_BROWSER_JUMP_OUT,
                adUnitId = adUnitId,
                encryptedAdToken = encryptedAdToken,
                duration = System.currentTimeMillis() - adClickedAt,
                browserExtras = BrowserExtras(
                    seq = resumedSeq,
                    status = status,
                    pageIndex = pageIndex,
                    scrollDepth = scrollDepth
                )
            )
        )
    }

    fun logPageResume() {
        if (status >= STATUS_CLOSED) {
            return
        }
        // A resume before any pause fires nothing.
        if (resumedSeq <= 0) {
            return
        }
        EventTracker.fire(
            TrackingEvent(
                type = EVENT_BROWSER_JUMP_IN,
                adUnitId = adUnitId,
                encryptedAdToken = encryptedAdToken,
                duration = System.currentTimeMillis() - adClickedAt,
                browserExtras = BrowserExtras(
                    seq = resumedSeq,
                    status = status,
                    pageIndex = pageIndex,
                    scrollDepth = scrollDepth
                )
            )
        )
    }
}
