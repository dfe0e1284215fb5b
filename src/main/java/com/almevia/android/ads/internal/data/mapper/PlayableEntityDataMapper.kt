/*
 * Turns a playable entity into the domain Playable by converting three enum-name strings into
 * enums. Unknown click-area and tap-to-try names fall back to MEDIA and ANIM, while an unknown
 * action-bar name yields null.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.PlayableItemEntity
import com.almevia.android.ads.internal.domain.Playable
import com.almevia.android.ads.internal.domain.PlayableActionBarFormat
import com.almevia.android.ads.internal.domain.PlayableClickAreaMode
import com.almevia.android.ads.internal.domain.PlayableTapToTryFormat

internal object PlayableEntityDataMapper : Mapper<PlayableItemEntity, Playable> {

    override fun map(source: PlayableItemEntity) =
        Playable(
            source.url,
            try {
                // This valueOf matches case-sensitively, unlike the uppercased action-bar lookup
                // below, so "media" or an empty string falls through to MEDIA.
                PlayableClickAreaMode.valueOf(source.clickAreaMode)
            } catch (e: IllegalArgumentException) {
                PlayableClickAreaMode.MEDIA
            },
            try {
                PlayableTapToTryFormat.valueOf(source.tapToTryFormat)
            } catch (e: IllegalArgumentException) {
                PlayableTapToTryFormat.ANIM
            },
            runCatching { PlayableActionBarFormat.valueOf(source.actionBarFormat.uppercase()) }
                .getOrNull()
        )
}
