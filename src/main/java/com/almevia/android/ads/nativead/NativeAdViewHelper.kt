/*
 * Binds a NativeAdView to a NativeAdImpl. register stores the ad, gives one shared click listener
 * to each asset view, builds and starts an optional OM tracker, passes the ad and tracker media
 * events to the media view, wires the addon view, registers with AdViewHelper and finally records
 * the impression. unregister undoes these steps in a set order and then clears the tracker and the
 * ad. Clicks are filtered and then forwarded to the ad together with a view name.
 */
package com.almevia.android.ads.nativead

import android.view.View
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.domain.ClickableComponent
import com.almevia.android.ads.internal.rendering.addon.AddonViewHelper
import com.almevia.android.ads.internal.util.AdViewHelper
import com.almevia.android.ads.internal.util.viewability.OMTracker

internal class NativeAdViewHelper(private val view: NativeAdView) {

    private val adViewHelper = AdViewHelper(view)

    private var ad: NativeAdImpl? = null

    /**
     * The listener uses one of two filters. When clickable components are enabled, only listed
     * components count. Otherwise only the media view can be blocked, by the creative's media
     * clickability.
     */
    private val onClickListener = View.OnClickListener {
        if (clickableComponentsEnabled()) {
            if (!isViewClickable(it)) {
                return@OnClickListener
            }
        } else {
            if (it == view.mediaView && !isMediaViewClickable()) {
                return@OnClickListener
            }
        }

        ad?.onAdClicked(it, getViewName(it))
    }

    private var omTracker: OMTracker? = null

    /**
     * True only for interstitial ads whose creative lists at least one component. This choice also
     * decides whether the root view receives the listener.
     */
    private fun clickableComponentsEnabled(): Boolean {
        return ad?.isInterstitial == true &&
                !ad?.creative?.clickableComponents.isNullOrEmpty()
    }

    /**
     * Returns whether the ad's clickable components allow clicks on [viewClicked]. Clicks on
     * views that are not listed are ignored.
     */
    private fun isViewClickable(viewClicked: View): Boolean {
        // A missing ad, creative or component list means no restriction.
        val nativeAd = ad ?: return true
        val creative = nativeAd.creative ?: return true
        val clickableComponents = creative.clickableComponents ?: return true

        // Check if "all" components are clickable.
        if (clickableComponents.contains(ClickableComponent.ALL)) {
            return true
        }

        // The root view, star rating and addon views are unmapped, so with a list of only TITLE a
        // click on the root view returns false.
        return when(viewClicked) {
            view.headlineView -> clickableComponents.contains(ClickableComponent.TITLE)
            view.bodyView -> clickableComponents.contains(ClickableComponent.BODY)
            view.mediaView -> clickableComponents.contains(ClickableComponent.MEDIA)
            view.advertiserView -> clickableComponents.contains(ClickableComponent.ADVERTISER_NAME)
            view.adTagView -> clickableComponents.contains(ClickableComponent.AD_TAG)
            view.callToActionView -> clickableComponents.contains(ClickableComponent.CTA)
            view.iconView -> clickableComponents.contains(ClickableComponent.ICON)

            else -> false
        }
    }

    /**
     * A null result means the tracking, impression and media events calls below are skipped.
     */
    private fun createOMTracker() : OMTracker? {
        val nativeAd = ad ?: return null

        val verificationResources = nativeAd.creative?.adVerifications
        if (verificationResources.isNullOrEmpty()) {
            return null
        }

        return if (nativeAd.creativeType == NativeAd.CreativeType.VIDEO) {
            // Autoplay defaults to false when the creative has no video.
            val mediaExtras =
                OMTracker.MediaExtras(nativeAd.creative?.video?.isAutoPlay ?: false)

            OMTracker.createNativeVideoTracker(view, verificationResources, mediaExtras)
        } else {
            OMTracker.createNativeDisplayTracker(view, verificationResources)
        }
    }

    fun register(ad: NativeAdImpl) {
        this.ad = ad

        // This must run after the ad is stored, because setOnClickListener reads the ad to decide
        // whether the root view gets the listener.
        setOnClickListener(onClickListener)

        omTracker = createOMTracker()

        omTracker?.startTracking()

        view.mediaView?.setNativeAd(ad, omTracker?.mediaEvents)

        view.addonView?.let {
            AddonViewHelper(it)
                .setAddon(ad.adSession) {
                    ad.addonListener?.onAddonDismiss()
                }
        }

        adViewHelper.register(ad)

        // The impression is tracked only after `OMTracker#startTracking`.
        omTracker?.trackImpression()
    }

    fun unregister() {
        // This runs before the ad is cleared, so clickableComponentsEnabled still holds and the
        // root view's listener is removed as well.
        setOnClickListener(null)

        view.mediaView?.setNativeAd(null)

        adViewHelper.unregister()

        omTracker?.stopTracking()
        omTracker = null

        ad = null
    }

    private fun setOnClickListener(listener: View.OnClickListener?) {
        view.advertiserView?.setOnClickListener(listener)
        view.bodyView?.setOnClickListener(listener)
        view.callToActionView?.setOnClickListener(listener)
        view.headlineView?.setOnClickListener(listener)
        view.iconView?.setOnClickListener(listener)
        view.mediaView?.setOnClickListener(listener)
        view.starRatingView?.setOnClickListener(listener)
        view.addonView?.setOnClickListener(listener)
        view.adTagView?.setOnClickListener(listener)

        if (clickableComponentsEnabled()) {
            view.setOnClickListener(listener)
        }
    }

    /**
     * The root view and any unmapped view yield "unknown".
     */
    private fun getViewName(v: View): String {
        return when (v) {
            view.advertiserView -> "advertiser"
            view.bodyView -> "body"
            view.callToActionView -> "cta"
            view.headlineView -> "headline"
            view.iconView -> "icon"
            view.mediaView -> "media"
            view.starRatingView -> "ratings"
            view.addonView -> "addon"
            view.adTagView -> "ad_tag"

            else -> "unknown"
        }
    }

    private fun isMediaViewClickable(): Boolean {
        val nativeAd = ad ?: return true

        // Image types use the creative's image flag. Video uses the video's flag, or false when
        // there is no video. All other types are clickable.
        return when (nativeAd.creativeType) {
            NativeAd.CreativeType.IMAGE,
            NativeAd.CreativeType.SPONSORED_IMAGE -> {
                nativeAd.creative.isImageClickable
            }

            NativeAd.CreativeType.VIDEO -> {
                nativeAd.creative.video?.isClickable ?: false
            }

            else -> true
        }
    }
}
