/*
 * Turns player callbacks into tracking events. Each method first records the event on the
 * AdSession through onAdEvent, which stores its time and fires it unless the session is in test
 * mode. It then makes the matching Open Measurement call when omMediaEvents is not null.
 */
package com.almevia.android.ads.internal.domain

import com.almevia.android.ads.internal.util.viewability.OMMediaEvents

/**
 * Records the video events of an ad session and hands them to Open Measurement, if any.
 */
class VideoEvents(private val adSession: AdSession, private val omMediaEvents: OMMediaEvents?) {

    fun onVideoStart(duration: Int, latency: Int) {
        // With no video on the creative, every flag in VideoExtras is false.
        val video = adSession.ad.creative.video
        adSession.onAdEvent(
            type = TrackingEvent.EVENT_TYPE_VIDEO_START,
            videoExtras = VideoExtras(
                video?.isAutoPlay ?: false,
                video?.isLoopPlay ?: false,
                video?.isMutePlay ?: false,
                video?.isClickable ?: false,
                duration,
                latency,
            ),
        )
        // Open Measurement gets the duration as a Long and the volume held in the session's
        // playback state.
        omMediaEvents?.start(duration.toLong(), adSession.adPlaybackState.volume)
    }

    fun onVideoFirstQuartile() {
        adSession.onAdEvent(type = TrackingEvent.EVENT_TYPE_VIDEO_FIRST_QUARTILE)
        omMediaEvents?.firstQuartile()
    }

    fun onVideoMidpoint() {
        adSession.onAdEvent(type = TrackingEvent.EVENT_TYPE_VIDEO_MIDPOINT)
        omMediaEvents?.midpoint()
    }

    fun onVideoThirdQuartile() {
        adSession.onAdEvent(type = TrackingEvent.EVENT_TYPE_VIDEO_THIRD_QUARTILE)
        omMediaEvents?.thirdQuartile()
    }

    fun onVideoComplete() {
        adSession.onAdEvent(type = TrackingEvent.EVENT_TYPE_VIDEO_COMPLETE)
        omMediaEvents?.complete()
    }

    fun onVideoPause(reason: String, duration: Int, position: Int) {
        // Duration and position come from the caller, while the loop count comes from the
        // session's playback state.
        adSession.onAdEvent(
            type = TrackingEvent.EVENT_TYPE_VIDEO_PAUSE,
            reason = reason,
            videoProgressExtras = VideoProgressExtras(
                duration,
                position,
                adSession.adPlaybackState.repeatCount,
            ),
        )
        omMediaEvents?.pause()
    }

    fun onVideoResume(reason: String) {
        adSession.onAdEvent(type = TrackingEvent.EVENT_TYPE_VIDEO_RESUME, reason = reason)
        omMediaEvents?.resume()
    }

    fun onVideoMute() {
        adSession.onAdEvent(type = TrackingEvent.EVENT_TYPE_VIDEO_MUTE)
        // Open Measurement sees mute as volume 0 and unmute as volume 1.
        omMediaEvents?.volumeChange(0f)
    }

    fun onVideoUnmute() {
        adSession.onAdEvent(type = TrackingEvent.EVENT_TYPE_VIDEO_UNMUTE)
        omMediaEvents?.volumeChange(1f)
    }

    /**
     * Recorded only on the session, stored under a key per offset; no Open Measurement call is
     * made.
     */
    fun onVideoProgress(offset: Long) {
        adSession.onAdEvent(type = TrackingEvent.EVENT_TYPE_VIDEO_PROGRESS, offset = offset)
    }
}
