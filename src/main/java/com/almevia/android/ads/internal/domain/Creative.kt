/*
 * Holds one ad creative as plain immutable data: its text, its optional media pieces, its click
 * and browser behaviour, and the URL lists used for impression, click and verification tracking.
 */
package com.almevia.android.ads.internal.domain

import android.widget.ImageView

/**
 * As a data class, equals, hashCode and copy() cover every constructor property, and copy() is
 * shallow, so its lists are shared.
 */
data class Creative(
    val type: String,
    val adm: String,
    val headline: String,
    val body: String,
    val icon: Image?,
    val video: Video?,
    val addon: Addon?,
    val playable: Playable?,
    val htmlPages: List<HtmlPage>,
    val images: List<Image>,
    val imageScaleType: ImageView.ScaleType?,
    val isImageClickable: Boolean,
    val mediaLayoutType: String,
    val clickableComponents: List<ClickableComponent>,
    val skipAfter: Int,
    val starRating: Double,
    val advertiser: String,
    val callToAction: String,
    val clickThroughUrl: String,
    val browserOption: BrowserOption,
    val campaignObjective: CampaignObjective,
    val adBundleId: String,
    val carouselItems: List<CarouselItem>,
    val impressionTrackingUrls: List<String>,
    val clickTrackingUrls: List<String>,
    val adVerifications: List<AdVerification>
)
