/*
 * Copies a video entity into the domain Video. Arguments are positional and ordered differently
 * from VideoEntityJsonMapper, so reordering constructor parameters can silently swap flags.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.VideoItemEntity
import com.almevia.android.ads.internal.domain.Video

internal object VideoEntityDataMapper : Mapper<VideoItemEntity, Video> {

    override fun map(source: VideoItemEntity) =
        Video(
            source.videoUrl,
            source.coverUrl,
            source.isVertical,
            source.isPlayAutomatically,
            source.isLoop,
            source.isMute,
            source.isVideoClickable,
            source.isPlayOnLandingPage
        )
}
