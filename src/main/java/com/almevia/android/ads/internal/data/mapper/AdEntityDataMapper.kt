/*
 * Converts the ad entity into the domain Ad, passing the creative through CreativeEntityDataMapper
 * and using an empty map when abConfig is null. It also holds toImage, which
 * CarouselEntityDataMapper uses to turn an image URL into an Image.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.AdEntity
import com.almevia.android.ads.internal.domain.AbConfig
import com.almevia.android.ads.internal.domain.Ad
import com.almevia.android.ads.internal.domain.Creative
import com.almevia.android.ads.internal.domain.Image

object AdEntityDataMapper : Mapper<AdEntity, Ad> {

    override fun map(source: AdEntity): Ad {
        return Ad(
            raw = source.raw,
            requestId = source.requestId,
            adId = source.adId,
            adSetId = source.adSetId,
            creative = CreativeEntityDataMapper.map(source.creative),
            price = source.price,
            startTimeMillis = source.startTimeMs,
            expireTimeMillis = source.expirationMs,
            encryptedAdToken = source.encryptedAdToken,
            abConfig = AbConfig(source.abConfig ?: mapOf())
        )
    }
}

/**
 * A null or empty URL yields no Image; otherwise width and height are both set to zero.
 */
internal fun String?.toImage(): Image? {
    return if (this.isNullOrEmpty()) {
        null
    } else {
        Image(
            url = this,
            width = 0,
            height = 0
        )
    }
}
