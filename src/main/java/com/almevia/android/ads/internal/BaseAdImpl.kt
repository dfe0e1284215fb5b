package com.almevia.android.ads.internal

import android.view.View
import com.almevia.android.ads.BaseAd
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.domain.AdViewability
import com.almevia.android.ads.internal.domain.TrackingEvent
import com.almevia.android.ads.internal.tracking.EventTracker
import com.almevia.android.ads.internal.util.PlayableUtils

/**
 * Base for the ad formats here. Its public properties read straight through to the AdSession, and
 * its on* methods record events on that session. Impression, viewable-impression and dismissal
 * records are guarded so they happen only once, and hides only while the ad is visible. Extras set
 * by the host app are passed along with every recorded event. Subclasses assign adListener and
 * override onAdDismissed to notify their own listener types.
 */
open class BaseAdImpl(val adSession: AdSession) : BaseAd {
    override val adId get() = adSession.ad.adId
    override val adSetId get() = adSession.ad.adSetId
    override val adUnitId get() = adSession.adUnitId
    override val requestId get() = adSession.id

    /**
     * The window is half-open. With start 1000 and expire 2000, the ad is available for now from
     * 1000 through 1999 and not at 2000.
     */
    override val isAvailable: Boolean
        get() = System.currentTimeMillis().let { now ->
            val startTimeMillis = adSession.ad.startTimeMillis
            val expireTimeMillis = adSession.ad.expireTimeMillis
            startTimeMillis <= now && now < expireTimeMillis
        }

    val extras = mutableMapOf<String, Any?>()
    override val price get() = adSession.ad.price
    override val shareLink get() = adSession.ad.creative.clickThroughUrl
    override val abConfig get() = adSession.ad.abConfig

    /**
     * This replaces the stored extras rather than merging them, and passing null just clears them.
     */
    override fun setExtras(extras: Map<String, Any?>?) {
        this.extras.clear()
        extras?.let { this.extras.putAll(it) }
    }

    override fun addExtra(key: String, value: Any?) {
        extras[key] = value
    }

    fun onAdImpressed(view: View) {
        // A nonzero adImpressedAt means the impression was already recorded. The order is session
        // record, impression trackers, then listener.
        if (adSession.adImpressedAt > 0L) return
        adSession.onAdImpressed(extras = extras)
        EventTracker.fire(adSession.ad.creative.impressionTrackingUrls)
        adListener?.onAdImpressed()
    }

    fun onAdViewableImpressed(view: View, adViewability: AdViewability) {
        if (adSession.adViewableImpressedAt > 0L) return
        adSession.onAdViewableImpressed(adViewability, extras = extras)
    }

    fun onAdClicked(view: View, clickAreaName: String? = null, url: String? = null) {
        // When a playable is shown instead, the click is not recorded, navigated, tracked or
        // reported.
        if (PlayableUtils.showPlayableOnAdClicked(view.context, this, clickAreaName)) return
        adSession.onAdClicked(clickAreaName = clickAreaName, extras = extras)
        AdClickHandler(view).handleClick(this, url)
        EventTracker.fire(adSession.ad.creative.clickTrackingUrls)
        adListener?.onAdClicked()
    }

    fun onAdHidden(reason: String?) {
        if (adSession.isAdHidden) return
        adSession.onAdHidden(reason, extras)
    }

    fun onAdUnhidden() {
        if (adSession.isAdHidden) {
            adSession.onAdUnhidden(extras)
        }
    }

    open fun onAdDismissed(reason: String?) {
        // A dismiss event time above zero means a dismissal was already recorded, so repeated
        // calls record nothing.
        if (adSession.adEventTime(TrackingEvent.EVENT_TYPE_DISMISS_AD) > 0L) return
        adSession.onAdDismissed(reason, extras)
    }

    internal var adListener: AdListener? = null
}
