package com.almevia.android.ads.nativead

import com.almevia.android.ads.BaseAd

/**
 * Native ad whose assets are bound into a NativeAdView. MediaView chooses its renderer from
 * getCreativeType.
 */
interface NativeAd : BaseAd {
    fun setAdListener(listener: NativeAdListener)
    fun destroy()
    fun getHeadline(): String?
    fun getBody(): String?
    fun getCreativeType(): CreativeType
    fun getIcon(): Image?
    fun getImages(): List<Image>?
    fun getCallToAction(): String?
    fun getAdvertiser(): String?
    fun getStarRating(): Double?
    fun getAddon(): Addon?
    fun getMediaLayoutType(): MediaLayoutType
    fun getMediaListener(): MediaListener?
    fun setMediaListener(mediaListener: MediaListener?)
    fun getAddonListener(): AddonListener?
    fun setAddonListener(addonListener: AddonListener?)

    interface Image {
        fun getUri(): String?
        fun getWidth(): Int
        fun getHeight(): Int
    }

    interface Addon {
        fun getDuration(): Int
    }

    /**
     * In MediaView, CAROUSEL uses the carousel renderer and VIDEO may use the video renderer.
     * SPONSORED_IMAGE, UNKNOWN, and VIDEO without inline playback all use the image renderer.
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

    fun onAdHidden(reason: String?)
    fun onAdUnhidden()
}
