/*
 * Holds one ad creative as an immutable value: its text, image, tracking and layout settings, plus
 * optional video, addon and playable parts and lists of carousel and HTML page items.
 */
package com.almevia.android.ads.internal.data.entity

/**
 * Being a data class, equals, hashCode, copy and toString cover all 28 constructor properties, so
 * list properties compare element by element. Only videoItem, addonItem and playableItem accept
 * null, so code reading them must check for absence. Every string and list must be supplied
 * non-null, though an empty list is allowed. The List type gives read-only views, which does not
 * stop the caller's list from changing underneath.
 */
data class CreativeEntity(val adm: String,
                                val ctrUrl: String,
                                val headline: String,
                                val body: String,
                                val callToAction: String,
                                val iconUrl: String,
                                val imageUrl: String,
                                val imageScaleMode: String,
                                val imageUrls: List<String>,
                                val isImageClickable: Boolean,
                                val isVerticalImage: Boolean,
                                val address: String,
                                val advertiser: String,
                                val creativeType: String,
                                val layout: String,
                                val clickableComponent: List<String>,
                                val closeCountDownTimeSecond: Int,
                                val thirdPartyImpressionTrackingUrls: List<String>,
                                val thirdPartyViewTrackingUrls: List<String>,
                                val thirdPartyClickTrackingUrls: List<String>,
                                val launchOption: String,
                                val campaignObjective: String,
                                val adBundleId: String,
                                val carouselItems: List<CarouselItemEntity>,
                                val videoItem: VideoItemEntity?,
                                val addonItem: AddonItemEntity?,
                                val playableItem: PlayableItemEntity?,
                                val htmlPageItems: List<HtmlPageItemEntity>)
