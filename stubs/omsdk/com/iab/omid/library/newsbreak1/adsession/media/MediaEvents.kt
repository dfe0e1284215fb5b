// Stand-in for the Open Measurement SDK (an ad-verification service's SDK, not rebuilt): only the
// members this project calls. Media events are recorded on their ad session.
package com.iab.omid.library.newsbreak1.adsession.media

import com.iab.omid.library.newsbreak1.adsession.AdSession
import com.iab.omid.library.newsbreak1.adsession.Owner

enum class Position { STANDALONE }

data class VastProperties(val isSkippable: Boolean, val skipOffset: Float, val isAutoPlay: Boolean, val position: Position) {
    companion object {
        fun createVastPropertiesForSkippableMedia(skipOffset: Float, isAutoPlay: Boolean, position: Position) =
            VastProperties(true, skipOffset, isAutoPlay, position)
        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position) =
            VastProperties(false, 0f, isAutoPlay, position)
    }
}

class MediaEvents private constructor(private val adSession: AdSession) {
    fun start(duration: Float, volume: Float) = adSession.record("start $duration $volume")
    fun firstQuartile() = adSession.record("firstQuartile")
    fun midpoint() = adSession.record("midpoint")
    fun thirdQuartile() = adSession.record("thirdQuartile")
    fun complete() = adSession.record("complete")
    fun pause() = adSession.record("pause")
    fun resume() = adSession.record("resume")
    fun bufferStart() = adSession.record("bufferStart")
    fun bufferFinish() = adSession.record("bufferFinish")
    fun volumeChange(volume: Float) = adSession.record("volumeChange $volume")
    fun skipped() = adSession.record("skipped")

    companion object {
        /** Only a session whose media events are reported natively takes media events. */
        fun createMediaEvents(adSession: AdSession): MediaEvents {
            check(adSession.configuration.mediaEventsOwner == Owner.NATIVE) { "media events are not owned natively" }
            return MediaEvents(adSession)
        }
    }
}
