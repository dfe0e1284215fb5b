package com.almevia.android.ads.internal.domain

/**
 * Video settings of a creative; isContinuePlay keeps playback state across bindings and on the
 * landing page.
 */
data class Video(
    val videoUrl: String,
    val coverUrl: String,
    val isVertical: Boolean,
    val isAutoPlay: Boolean,
    val isLoopPlay: Boolean,
    val isMutePlay: Boolean,
    val isClickable: Boolean,
    val isContinuePlay: Boolean,
)
