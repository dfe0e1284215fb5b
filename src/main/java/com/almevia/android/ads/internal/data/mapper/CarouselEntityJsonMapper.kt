/*
 * Reads one carousel item JSON object into a CarouselItemEntity. Every field uses optString, so a
 * missing key becomes an empty string, which toImage later treats as no image.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.CarouselItemEntity
import org.json.JSONObject

object CarouselEntityJsonMapper : JsonMapper<CarouselItemEntity> {

    override fun map(source: JSONObject): CarouselItemEntity {
        return CarouselItemEntity(
            ctrUrl = source.optString("ctrUrl"),
            body = source.optString("body"),
            callToAction = source.optString("callToAction"),
            imageUrl = source.optString("imageUrl")
        )
    }
}
