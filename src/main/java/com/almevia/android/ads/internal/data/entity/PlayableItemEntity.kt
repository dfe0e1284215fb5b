/*
 * Immutable record of a playable item's URL and three string-valued settings.
 */
package com.almevia.android.ads.internal.data.entity

import androidx.annotation.Keep

@Keep
data class PlayableItemEntity(
    val url: String,
    val clickAreaMode: String,
    val tapToTryFormat: String,
    val actionBarFormat: String
)
