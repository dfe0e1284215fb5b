/*
 * Flags and timings attached to the video start tracking event.
 */
package com.almevia.android.ads.internal.domain

data class VideoExtras(
    val isAutoPlay: Boolean,
    val isLoopPlay: Boolean,
    val isMutePlay: Boolean,
    val isVideoClickable: Boolean,
    val duration: Int,
    val latency: Int,
)
