/*
 * Exposes an ad session's creative through the NativeAd interface, converting raw type and layout
 * strings into enums and wrapping domain images and addons in small adapters. The creative is
 * captured once at construction. Media and addon listeners are plain properties, while the ad
 * listener is stored in a field inherited from BaseAdImpl and set through setAdListener.
 */
package com.almevia.android.ads.internal

import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.domain.Creative
import com.almevia.android.ads.internal.domain.DisplayCardAddon
import com.almevia.android.ads.nativead.AddonListener
import com.almevia.android.ads.nativead.MediaListener
import com.almevia.android.ads.nativead.NativeAd
import com.almevia.android.ads.nativead.NativeAd.CreativeType
import com.almevia.android.ads.nativead.NativeAd.MediaLayoutType
import com.almevia.android.ads.nativead.NativeAdListener

class NativeAdImpl(adSession: AdSession) : BaseAdImpl(adSession), NativeAd {

    val creative: Creative = adSession.ad.creative

    var isInterstitial = false

    /**
     * Evaluated once at construction, and matched case-sensitively. Playable variants fold into
     * their base type, so "PLAYABLE_VIDEO" gives VIDEO, and any unlisted string gives UNKNOWN.
     */
    override val creativeType = when (creative.type) {
        "SPONSORED_IMAGE" -> CreativeType.SPONSORED_IMAGE
        "IMAGE" -> CreativeType.IMAGE
        "VIDEO" -> CreativeType.VIDEO
        "PLAYABLE_IMAGE" -> CreativeType.IMAGE
        "PLAYABLE_VIDEO" -> CreativeType.VIDEO
        "CAROUSEL" -> CreativeType.CAROUSEL
        else -> CreativeType.UNKNOWN
    }

    override val headline get() = creative.headline

    override val body get() = creative.body

    /**
     * Each read builds a new ImageImpl, so two reads return distinct wrappers over the same domain
     * image. It is null when the creative has no icon.
     */
    override val icon: NativeAd.Image? get() = creative.icon?.let { ImageImpl(it) }

    override val images: List<NativeAd.Image> get() = creative.images.map { ImageImpl(it) }

    override val callToAction get() = creative.callToAction

    override val advertiser get() = creative.advertiser

    override val starRating get() = creative.starRating

    /**
     * Like icon, each read builds a new wrapper, and it is null when the creative carries no
     * addon.
     */
    override val addon: NativeAd.Addon? get() = creative.addon?.let { AddonImpl(it) }

    override fun setAdListener(listener: NativeAdListener) {
        adListener = listener
    }

    override var mediaListener: MediaListener? = null

    /**
     * Unlike creativeType, this is recomputed on every read. Matching is case-sensitive, so
     * "Vertical" or an unknown value falls back to HORIZONTAL.
     */
    override val mediaLayoutType get() = when (creative.mediaLayoutType) {
        "vertical" -> MediaLayoutType.VERTICAL
        "taller" -> MediaLayoutType.TALLER
        "interscroller" -> MediaLayoutType.INTER_SCROLLER
        "vertical_no_text" -> MediaLayoutType.VERTICAL_NO_TEXT
        "vertical_cancel_top_right" -> MediaLayoutType.VERTICAL_CANCEL_TOP_RIGHT
        "horizontal_cancel_top_right" -> MediaLayoutType.HORIZONTAL_CANCEL_TOP_RIGHT
        else -> MediaLayoutType.HORIZONTAL
    }

    override var addonListener: AddonListener? = null

    /**
     * Clears only the ad listener; mediaListener and addonListener keep their references.
     */
    override fun destroy() {
        adListener = null
    }

    private class ImageImpl(val base: com.almevia.android.ads.internal.domain.Image) : NativeAd.Image {

        override val uri get() = base.url

        override val width get() = base.width

        override val height get() = base.height

    }

    private class AddonImpl(base: com.almevia.android.ads.internal.domain.Addon) : NativeAd.Addon {

        // Only display-card addons carry a display duration.
        override val duration = (base as? DisplayCardAddon)?.displayTime ?: 0

    }

}
