/*
 * Forwards video playback events to the OMID media events of a single ad session. The events are
 * start, quartiles, completion, pause and resume, buffering, volume and skip. A call the SDK
 * rejects is dropped without any signal to the caller, so callers cannot tell whether an event was
 * recorded.
 */
package com.almevia.android.ads.internal.util.viewability

import com.iab.omid.library.newsbreak1.adsession.AdSession
import com.iab.omid.library.newsbreak1.adsession.media.MediaEvents

/**
 * OMMediaEvents wraps the OMID [MediaEvents] of an ad session.
 *
 * Note: Every operation in this class ignores the IllegalStateException that the OMID SDK
 * may throw.
 */

class OMMediaEvents(adSession: AdSession) {

    /**
     * Created in the constructor, so when OMTracker builds this wrapper it exists before that
     * tracker's session is started.
     */
    private val mediaEvents: MediaEvents = MediaEvents.createMediaEvents(adSession)

    fun start(duration: Long, volume: Float) {
        try {
            // The SDK takes the duration as a Float, so the Long is converted, and very large
            // values lose precision.
            mediaEvents.start(duration.toFloat(), volume)
        } catch (e: IllegalStateException) { }
    }

    fun firstQuartile() {
        try {
            mediaEvents.firstQuartile()
        } catch (e: IllegalStateException) { }
    }

    fun midpoint() {
        try {
            mediaEvents.midpoint()
        } catch (e: IllegalStateException) { }
    }

    fun thirdQuartile() {
        try {
            mediaEvents.thirdQuartile()
        } catch (e: IllegalStateException) { }
    }

    fun complete() {
        try {
            mediaEvents.complete()
        } catch (e: IllegalStateException) { }
    }

    fun pause() {
        try {
            mediaEvents.pause()
        } catch (e: IllegalStateException) { }
    }

    fun resume() {
        try {
            mediaEvents.resume()
        } catch (e: IllegalStateException) { }
    }

    fun bufferStart() {
        try {
            mediaEvents.bufferStart()
        } catch (e: IllegalStateException) { }
    }

    fun bufferFinish() {
        try {
            mediaEvents.bufferFinish()
        } catch (e: IllegalStateException) { }
    }

    /**
     * The volume is passed through unchanged, with no range check here.
     */
    fun volumeChange(volume: Float) {
        try {
            mediaEvents.volumeChange(volume)
        } catch (e: IllegalStateException) { }
    }

    fun skipped() {
        try {
            mediaEvents.skipped()
        } catch (e: IllegalStateException) { }
    }
}
