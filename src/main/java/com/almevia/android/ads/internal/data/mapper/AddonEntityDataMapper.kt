/*
 * Maps a parsed addon item to a domain Addon, returning null for unsupported types.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.AddonItemEntity
import com.almevia.android.ads.internal.domain.Addon
import com.almevia.android.ads.internal.domain.DisplayCardAddon

object AddonEntityDataMapper : Mapper<AddonItemEntity, Addon?> {

    override fun map(source: AddonItemEntity): Addon? = with(source) {
        // Only the "display_card" type is recognised; any other or empty type yields null.
        return when (type) {
            "display_card" -> DisplayCardAddon(
                imageUrl = imageUrl,
                displayTime = displayTime
            )
            else -> null
        }
    }
}
