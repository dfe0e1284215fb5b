package com.almevia.android.ads.internal.domain

import com.almevia.android.ads.AdRequest
import com.almevia.android.ads.AdSize
import com.almevia.android.ads.internal.tracking.EventTracker

/**
 * Represents an individual Ad session.
 *
 * @param id a unique identifier of this Ad session.
 * @param ad information of the Ad.
 * @param adUnitId the ID of the ad unit used to serve the ad.
 * @param adSize the size in which the ad is displayed.
 * @param userId ID of the end user.
 * @param profileId ID of the user profile.
 * @param sessionId ID of the current foreground session.
 * @param testMode a flag to turn test mode on/off.
 */
class AdSession(
    val id: String,
    val ad: Ad,
    val adUnitId: String,
    val adSize: AdSize?,
    val userId: String?,
    val profileId: String?,
    val sessionId: String?,
    val testMode: Boolean,
) {

    /**
     * Uses the ad's own request ID as the session ID, falling back to the request's ID when that
     * is empty.
     */
    constructor(
        adUnitId: String,
        adRequest: AdRequest,
        ad: Ad,
    ) : this(
        id = ad.requestId.ifEmpty { adRequest.id },
        ad = ad,
        adUnitId = adUnitId,
        adSize = adRequest.adSize,
        userId = adRequest.userId,
        profileId = adRequest.profileId,
        sessionId = adRequest.sessionId,
        testMode = adRequest.testMode,
    )

    val adPlaybackState = AdPlaybackState()

    /**
     * Recording various event times.
     */
    private val adEventTimes = mutableMapOf<String, Long>()

    /**
     * Stays 0 until the first impression, so impressionDuration for earlier events equals the full
     * current time rather than a duration.
     */
    var adImpressedAt = 0L
        private set

    var adViewableImpressedAt = 0L
        private set

    var adClickedAt = 0L
        private set

    var isAdHidden: Boolean = false
        private set

    /**
     * Every constructed session is reported to DedupeRecorder, including those in test mode.
     */
    init {
        DedupeRecorder.onAdFilled(this)
    }

    /**
     * Return the recorded time of the specified ad event.
     * Return 0 if the ad event hasn't occurred.
     *
     * @param type type of the ad event.
     */
    fun adEventTime(type: String) = adEventTimes[type] ?: 0L

    fun onAdImpressed(extras: Map<String, Any?>?) {
        adImpressedAt = System.currentTimeMillis()
        onAdEvent(
            type = TrackingEvent.EVENT_TYPE_IMPRESSION,
            time = adImpressedAt,
            extras = extras,
        )
        // Only impressions are reported to DedupeRecorder, after the event has been recorded and
        // fired.
        DedupeRecorder.onAdImpression(this)
    }

    fun onAdViewableImpressed(adViewability: AdViewability, extras: Map<String, Any?>?) {
        adViewableImpressedAt = System.currentTimeMillis()
        onAdEvent(
            type = TrackingEvent.EVENT_TYPE_VIEWABLE_IMPRESSION,
            time = adViewableImpressedAt,
            viewabilityExtras = ViewabilityExtras(
                adViewability.viewportSize,
                adViewability.visibleTimes,
                adViewability.viewPosition,
            ),
            extras = extras,
        )
    }

    fun onAdClicked(clickAreaName: String?, extras: Map<String, Any?>?) {
        adClickedAt = System.currentTimeMillis()
        onAdEvent(
            type = TrackingEvent.EVENT_TYPE_CLICK,
            time = adClickedAt,
            clickExtras = ClickExtras(clickAreaName.orEmpty()),
            extras = extras,
        )
    }

    fun onAdDismissed(reason: String?, extras: Map<String, Any?>?) {
        onAdEvent(
            type = TrackingEvent.EVENT_TYPE_DISMISS_AD,
            reason = reason,
            extras = extras,
        )
    }

    fun onAdHidden(reason: String?, extras: Map<String, Any?>?) {
        // The hidden flag changes before the event is recorded, so it is already true while
        // hide_ad is handled.
        isAdHidden = true
        onAdEvent(
            type = TrackingEvent.EVENT_TYPE_HIDE_AD,
            reason = reason,
            extras = extras,
        )
    }

    fun onAdUnhidden(extras: Map<String, Any?>?) {
        isAdHidden = false
        onAdEvent(
            type = TrackingEvent.EVENT_TYPE_UNHIDE_AD,
            extras = extras,
        )
    }

    /**
     * Stores the event time by type, and a later event of the same key overwrites it; e.g.
     * video_progress at offset 5000 is kept under "video_progress-5000".
     */
    fun onAdEvent(
        type: String,
        time: Long = System.currentTimeMillis(),
        offset: Long = -1,
        reason: String? = null,
        videoExtras: VideoExtras? = null,
        videoProgressExtras: VideoProgressExtras? = null,
        viewabilityExtras: ViewabilityExtras? = null,
        clickExtras: ClickExtras? = null,
        extras: Map<String, Any?>? = null,
    ) {
        // Video progress events are recorded per offset.
        adEventTimes[if (type == TrackingEvent.EVENT_TYPE_VIDEO_PROGRESS) "$type-$offset" else type] = time
        // Test mode stops here, after the time is stored, so adEventTime still answers but nothing
        // reaches EventTracker.
        if (testMode) {
            return
        }
        EventTracker.fire(
            TrackingEvent(
                // Required.
                time = time,
                type = type,

                // Optional.
                reason = reason,
                offset = offset,

                // Top-level params.
                userId = userId,
                profileId = profileId,
                sessionId = sessionId,
                adUnitId = adUnitId,
                encryptedAdToken = ad.encryptedAdToken,

                // Durations.
                duration = time - adImpressedAt,

                // Nested params.
                videoExtras = videoExtras,
                videoProgressExtras = videoProgressExtras,
                viewabilityExtras = viewabilityExtras,
                clickExtras = clickExtras,
                extras = extras
            )
        )
    }
}
