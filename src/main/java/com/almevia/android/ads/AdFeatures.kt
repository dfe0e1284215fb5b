/*
 * Stores per-ad feature switches and a feedback listener in the ad implementation's extras map.
 * Every method casts its argument to BaseAdImpl, so any other BaseAd fails with a
 * ClassCastException.
 */
package com.almevia.android.ads

import android.view.View
import com.almevia.android.ads.internal.BaseAdImpl

object AdFeatures {

    private const val KEY_VIDEO_INLINE_PLAYBACK_ENABLED = "_video_inline_playback_enabled"

    fun setVideoInlinePlaybackEnabled(ad: BaseAd, enabled: Boolean) {
        (ad as BaseAdImpl).extras[KEY_VIDEO_INLINE_PLAYBACK_ENABLED] = enabled
    }

    /**
     * Defaults to enabled: only an explicitly stored false turns inline playback off, and an unset
     * key counts as on.
     */
    fun isVideoInlinePlaybackEnabled(ad: BaseAd): Boolean =
        (ad as BaseAdImpl).extras[KEY_VIDEO_INLINE_PLAYBACK_ENABLED] != false

    private const val KEY_POPUP_CTA_ENABLED = "_popup_cta_enabled"

    fun setPopupCtaEnabled(ad: BaseAd, enabled: Boolean) {
        (ad as BaseAdImpl).extras[KEY_POPUP_CTA_ENABLED] = enabled
    }

    /**
     * This has the opposite default: the popup CTA stays off unless true was stored.
     */
    fun isPopupCtaEnabled(ad: BaseAd): Boolean =
        (ad as BaseAdImpl).extras[KEY_POPUP_CTA_ENABLED] == true

    private const val KEY_ON_FEEDBACK_LISTENER = "_on_ad_feedback_listener"

    fun setOnAdFeedbackListener(ad: BaseAd, listener: View.OnClickListener?) {
        (ad as BaseAdImpl).extras.put(KEY_ON_FEEDBACK_LISTENER, listener)
    }

    fun getOnAdFeedbackListener(ad: BaseAd): View.OnClickListener? =
        (ad as BaseAdImpl).extras[KEY_ON_FEEDBACK_LISTENER] as? View.OnClickListener

}
