/*
 * Builds a CreativeEntity from one creative JSON object using opt accessors, so absent keys become
 * defaults instead of throwing. Nested objects and arrays are passed to the video, addon,
 * playable, carousel and page JSON mappers. Plain string arrays go through a local helper that
 * turns a missing array into an empty list.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.CreativeEntity
import org.json.JSONArray
import org.json.JSONObject

internal object CreativeEntityJsonMapper : JsonMapper<CreativeEntity> {

    override fun map(source: JSONObject): CreativeEntity =
        source.run {
            // Absent keys fall back to these values: strings become empty, isImageClickable
            // becomes true, isVerticalImage becomes false and the countdown becomes 0.
            CreativeEntity(
                adm = optString("adm"),
                ctrUrl = optString("ctrUrl"),
                headline = optString("headline"),
                body = optString("body"),
                callToAction = optString("callToAction"),
                iconUrl = optString("iconUrl"),
                imageUrl = optString("imageUrl"),
                imageScaleMode = optString("imageScaleMode"),
                imageUrls = optJSONArray("imageUrls").parseStringArray(),
                isImageClickable = optBoolean("isImageClickable", true),
                isVerticalImage = optBoolean("isVerticalImage", false),
                address = optString("address"),
                advertiser = optString("advertiser"),
                creativeType = optString("creativeType"),
                layout = optString("layout"),
                clickableComponent = optJSONArray("clickableComponents").parseStringArray(),
                closeCountDownTimeSecond = optInt("closeCountDownTimeSecond", 0),
                thirdPartyImpressionTrackingUrls = optJSONArray(
                    "thirdPartyImpressionTrackingUrls"
                ).parseStringArray(),
                thirdPartyViewTrackingUrls = optJSONArray(
                    "thirdPartyViewTrackingUrls"
                ).parseStringArray(),
                thirdPartyClickTrackingUrls = optJSONArray(
                    "thirdPartyClickTrackingUrls"
                ).parseStringArray(),
                launchOption = optString("launchOption"),
                campaignObjective = optString("campaignObjective"),
                adBundleId = optString("adBundleId"),
                carouselItems = optJSONArray("carouselItems")?.let {
                    // The JSONArray overload of JsonMapper maps each element, and a missing array
                    // yields an empty list through the elvis operator.
                    CarouselEntityJsonMapper.map(it)
                } ?: emptyList(),
                videoItem = optJSONObject("videoItem")?.let {
                    // optJSONObject returns null when the key is absent or not an object, which
                    // leaves videoItem null.
                    VideoEntityJsonMapper.map(it)
                },
                addonItem = optJSONObject("addonItem")?.let {
                    AddonEntityJsonMapper.map(it)
                },
                playableItem = optJSONObject("playableItem")?.let {
                    PlayableEntityJsonMapper.map(it)
                },
                htmlPageItems = optJSONArray("htmlPageItems")?.let {
                    PageEntityJsonMapper.map(it)
                } ?: emptyList()
            )
        }

    /**
     * A null receiver gives an empty list, and a non-string element is stored as its string form,
     * so ["a", 5] becomes ["a", "5"].
     */
    private fun JSONArray?.parseStringArray(): List<String> {
        return mutableListOf<String>().apply {
            for (i in 0 until (this@parseStringArray?.length() ?: 0)) {
                // The fallback to "" never triggers in practice, because a null receiver gives a
                // loop bound of 0.
                add(this@parseStringArray?.optString(i) ?: "")
            }
        }
    }
}
