/*
 * Turns a parsed CreativeEntity into the domain Creative, handing nested video, addon, playable,
 * page and carousel items to their own entity data mappers. Raw string codes for image scaling,
 * launch option, campaign objective and clickable components are translated into typed values,
 * with fixed fallbacks for anything unrecognized. The object holds no state, so map can be called
 * from anywhere and in any order.
 */
package com.almevia.android.ads.internal.data.mapper

import android.widget.ImageView

import com.almevia.android.ads.internal.data.entity.CreativeEntity
import com.almevia.android.ads.internal.domain.AdVerification
import com.almevia.android.ads.internal.domain.BrowserOption
import com.almevia.android.ads.internal.domain.CampaignObjective
import com.almevia.android.ads.internal.domain.ClickableComponent
import com.almevia.android.ads.internal.domain.Creative

internal object CreativeEntityDataMapper : Mapper<CreativeEntity, Creative> {

    override fun map(source: CreativeEntity): Creative {
        // The star rating is always 0.0 here, and a negative close countdown is clamped to 0.
        return Creative(
            type = source.creativeType,
            adm = source.adm,
            headline = source.headline,
            body = source.body,
            icon = source.iconUrl.toImage(),
            video = source.videoItem?.let { VideoEntityDataMapper.map(it) },
            addon = source.addonItem?.let { AddonEntityDataMapper.map(it) },
            playable = source.playableItem?.let { PlayableEntityDataMapper.map(it) },
            htmlPages = source.htmlPageItems.map { PageEntityDataMapper.map(it) },
            images = if (source.imageUrls.isNotEmpty()) {
                // A non-empty imageUrls list takes priority over the single imageUrl, and entries
                // whose toImage result is null are dropped.
                source.imageUrls.mapNotNull { it.toImage() }
            } else {
                // Falls back to the single imageUrl, giving an empty list when toImage returns
                // null.
                listOfNotNull(source.imageUrl.toImage())
            },
            imageScaleType = when (source.imageScaleMode) {
                "crop" -> ImageView.ScaleType.CENTER_CROP
                "fit" -> ImageView.ScaleType.FIT_CENTER
                else -> null
            },
            isImageClickable = source.isImageClickable,
            // Without an explicit layout, derive it from the orientation of the media
            mediaLayoutType = source.layout.ifEmpty {
                // Only an empty layout reaches this block; for example, creativeType "VIDEO" with
                // no videoItem gives isVertical false and so "horizontal".
                val isVertical = when (source.creativeType) {
                    "IMAGE" -> source.isVerticalImage
                    "PLAYABLE_IMAGE" -> source.isVerticalImage
                    "VIDEO" -> source.videoItem?.isVertical ?: false
                    "PLAYABLE_VIDEO" -> source.videoItem?.isVertical ?: false
                    else -> false
                }
                if (isVertical) "vertical" else "horizontal"
            },
            clickableComponents = source.clickableComponent.mapNotNull {
                // Strings that fromString cannot match are dropped instead of failing the whole
                // mapping.
                ClickableComponent.fromString(it)
            },
            skipAfter = source.closeCountDownTimeSecond.coerceAtLeast(0),
            starRating = 0.0,
            advertiser = source.advertiser,
            callToAction = source.callToAction,
            clickThroughUrl = source.ctrUrl,
            browserOption = toBrowserOption(source.launchOption),
            campaignObjective = toCampaignObjective(source.campaignObjective),
            adBundleId = source.adBundleId,
            carouselItems = source.carouselItems.map { CarouselEntityDataMapper.map(it) },
            impressionTrackingUrls = source.thirdPartyImpressionTrackingUrls,
            clickTrackingUrls = source.thirdPartyClickTrackingUrls,
            adVerifications = source.thirdPartyViewTrackingUrls.map {
                // Each view-tracking URL becomes one AdVerification that carries only the
                // JavaScript resource URL.
                AdVerification(javascriptResourceUrl = it)
            }
        )
    }

    /**
     * Only "LAUNCH_WEBVIEW" selects IN_APP; null, empty and unknown values open the external
     * browser.
     */
    private fun toBrowserOption(option: String?): BrowserOption {
        return when (option) {
            "LAUNCH_BROWSER" -> BrowserOption.BROWSER
            "LAUNCH_WEBVIEW" -> BrowserOption.IN_APP
            else -> BrowserOption.BROWSER
        }
    }

    /**
     * Any value other than exactly "APP_CONVERSION", including null or a different letter case,
     * maps to OTHER.
     */
    private fun toCampaignObjective(option: String?): CampaignObjective {
        return when (option) {
            "APP_CONVERSION" -> CampaignObjective.APP_CONVERSION
            else -> CampaignObjective.OTHER
        }
    }
}
