/*
 * Holds one tracking event as an immutable data class, so equality, hashing and copy come from its
 * fields. Only type, adUnitId and encryptedAdToken must be given. The identifiers and extras
 * default to null, and offset and duration default to zero. The time default is read from
 * System.currentTimeMillis each time an instance is constructed, and copy keeps the original time
 * unless a new one is passed. The companion supplies string constants for type.
 */
package com.almevia.android.ads.internal.domain

/**
 * Represents a tracking event.
 *
 * @property time The event time in milliseconds; defaults to the current time.
 */
internal data class TrackingEvent(
    val time: Long = System.currentTimeMillis(),

    val type: String,
    val action: String? = null,
    val reason: String? = null,
    val offset: Long = 0L,
    val userId: String? = null,
    val profileId: String? = null,
    val sessionId: String? = null,

    val adUnitId: String,
    val encryptedAdToken: String,

    val duration: Long = 0L,
    val videoExtras: VideoExtras? = null,
    val videoProgressExtras: VideoProgressExtras? = null,
    val viewabilityExtras: ViewabilityExtras? = null,
    val clickExtras: ClickExtras? = null,
    val browserExtras: BrowserExtras? = null,

    val extras: Map<String, Any?>? = null,
) {

    companion object {
        /**
         * Only these three values are upper case with an AD_EVENT_ prefix; the rest are lower
         * snake case, and string comparison is case sensitive.
         */
        const val EVENT_TYPE_IMPRESSION = "AD_EVENT_IMPRESSION"
        const val EVENT_TYPE_CLICK = "AD_EVENT_CLICK"
        const val EVENT_TYPE_VIEWABLE_IMPRESSION = "AD_EVENT_VIEWABLE_IMPRESSION"
        const val EVENT_TYPE_DISMISS_AD = "dismiss_ad"
        const val EVENT_TYPE_HIDE_AD = "hide_ad"
        const val EVENT_TYPE_UNHIDE_AD = "unhide_ad"
        const val EVENT_TYPE_VIDEO_START = "video_start"
        const val EVENT_TYPE_VIDEO_FIRST_QUARTILE = "video_first_quartile"
        const val EVENT_TYPE_VIDEO_MIDPOINT = "video_midpoint"
        const val EVENT_TYPE_VIDEO_THIRD_QUARTILE = "video_third_quartile"
        const val EVENT_TYPE_VIDEO_COMPLETE = "video_complete"
        const val EVENT_TYPE_VIDEO_PAUSE = "video_pause"
        const val EVENT_TYPE_VIDEO_RESUME = "video_resume"
        const val EVENT_TYPE_VIDEO_MUTE = "video_mute"
        const val EVENT_TYPE_VIDEO_UNMUTE = "video_unmute"
        const val EVENT_TYPE_VIDEO_PROGRESS = "video_progress"
        /**
         * The browser values use the nova_landing_page prefix, and BROWSER_RESUME maps to jump_in
         * while BROWSER_PAUSE maps to jump_out.
         */
        const val EVENT_TYPE_BROWSER_START = "nova_landing_page_start"
        const val EVENT_TYPE_BROWSER_TEXT_LOADED = "nova_landing_page_text_load"
        const val EVENT_TYPE_BROWSER_LOADED = "nova_landing_page_all_load"
        const val EVENT_TYPE_BROWSER_CLOSE = "nova_landing_page_close"
        const val EVENT_TYPE_BROWSER_RESUME = "nova_landing_page_jump_in"
        const val EVENT_TYPE_BROWSER_PAUSE = "nova_landing_page_jump_out"
        const val EVENT_TYPE_PLAYABLE_TAP_TO_TRY = "playable_tap_to_try"
    }
}
