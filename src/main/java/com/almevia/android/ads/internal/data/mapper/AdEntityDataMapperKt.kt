@file:JvmName("AdEntityDataMapperKt")

package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.domain.Image

internal fun String?.toImage(): Image? {
    // Null or empty URLs give no image; the size is unknown, so zero.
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
