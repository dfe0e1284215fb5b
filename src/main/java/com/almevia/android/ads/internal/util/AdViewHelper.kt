/*
 * Turns ViewabilityTracker updates for one view into at most one impression and one viewable
 * impression per registered ad. register resets both flags and starts tracking. unregister stops
 * tracking and detaches the ad.
 */
package com.almevia.android.ads.internal.util

import android.view.View
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.domain.AdViewability
import com.almevia.android.ads.internal.util.viewability.ViewabilityTracker

internal class AdViewHelper(private val view: View) {

    private var ad: BaseAdImpl? = null
    private var visibleNotified = false
    private var viewableNotified = false

    /**
     * The flags latch even when ad is null, so notifications resume only after the next register.
     */
    private val tracker = ViewabilityTracker(view) {

        if (!visibleNotified && it.visible) {
            visibleNotified = true
            ad?.onAdImpressed(view)
        }

        if (!viewableNotified && it.viewable) {
            viewableNotified = true
            ad?.onAdViewableImpressed(view, AdViewability(
                it.viewportWidth,
                it.viewportHeight,
                it.viewTop,
                it.viewLeft,
                it.viewRight,
                it.viewBottom,
                it.visibleTime100,
                it.visibleTime75,
                it.visibleTime50,
                it.visibleTime25,
                it.visibleTime1
            ))
        }
    }

    /**
     * Resetting before starting lets a newly bound ad receive its own impressions on a reused
     * view.
     */
    fun register(ad: BaseAdImpl?) {
        visibleNotified = false
        viewableNotified = false
        this.ad = ad
        tracker.startTracking()
    }

    /**
     * Stopping first keeps late callbacks from reaching the ad being detached.
     */
    fun unregister() {
        tracker.stopTracking()
        this.ad = null
    }
}
