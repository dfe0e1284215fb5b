/*
 * Maps a carousel item entity to the domain CarouselItem, renaming ctrUrl to clickThroughUrl and
 * turning the image URL into an Image through toImage, which gives null for an empty URL.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.CarouselItemEntity
import com.almevia.android.ads.internal.domain.CarouselItem

object CarouselEntityDataMapper : Mapper<CarouselItemEntity, CarouselItem> {

    override fun map(source: CarouselItemEntity): CarouselItem {
        return CarouselItem(
            body = source.body,
            image = source.imageUrl.toImage(),
            callToAction = source.callToAction,
            clickThroughUrl = source.ctrUrl
        )
    }
}
