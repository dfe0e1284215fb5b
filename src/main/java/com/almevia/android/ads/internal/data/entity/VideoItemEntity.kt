/*
 * Immutable record of a video URL and cover URL with six boolean flags; @Keep stops code shrinking
 * from stripping it.
 */
package com.almevia.android.ads.internal.data.entity

import androidx.annotation.Keep

@Keep
data class VideoItemEntity(
    val videoUrl: String,
    val coverUrl: String,
    val isPlayAutomatically: Boolean,
    val isMute: Boolean,
    val isLoop: Boolean,
    val isVideoClickable: Boolean,
    val isVertical: Boolean,
    val isPlayOnLandingPage: Boolean,
)
