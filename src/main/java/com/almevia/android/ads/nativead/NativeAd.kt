/*
 * Read-only view of a native ad: text and image assets, creative and media layout types, listener
 * hooks, and hide and unhide notifications.
 */
package com.almevia.android.ads.nativead

import com.almevia.android.ads.BaseAd

/**
 * Native ad whose assets are bound into a NativeAdView. MediaView chooses its renderer from
 * creativeType.
 */
interface NativeAd : BaseAd {
    fun setAdListener(listener: NativeAdListener)
    fun destroy()
    val headline: String?
    val body: String?
    val creativeType: CreativeType
    val icon: Image?
    val images: List<Image>?
    val callToAction: String?
    val advertiser: String?
    val starRating: Double?
    val addon: Addon?
    val mediaLayoutType: MediaLayoutType
    var mediaListener: MediaListener?
    var addonListener: AddonListener?

    interface Image {
        val uri: String?
        val width: Int
        val height: Int
    }

    interface Addon {
        val duration: Int
    }

    /**
     * In MediaView, only CAROUSEL, and VIDEO with inline playback enabled, get a renderer other
     * than the image one. SPONSORED_IMAGE and UNKNOWN are both shown as images.
     */
    enum class CreativeType {
        IMAGE,
        VIDEO,
        CAROUSEL,
        SPONSORED_IMAGE,
        UNKNOWN
    }

    enum class MediaLayoutType {
        HORIZONTAL,
        HORIZONTAL_CANCEL_TOP_RIGHT,
        VERTICAL,
        VERTICAL_CANCEL_TOP_RIGHT,
        VERTICAL_NO_TEXT,
        INTER_SCROLLER,
        TALLER
    }

    /**
     * The reason may be null. It is paired with onAdUnhidden when the ad becomes visible again.
     */
    fun onAdHidden(reason: String?)
    fun onAdUnhidden()
}
