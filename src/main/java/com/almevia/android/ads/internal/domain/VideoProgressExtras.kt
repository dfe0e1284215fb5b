/*
 * Playback numbers attached to video pause events, including the loop count.
 */
package com.almevia.android.ads.internal.domain

data class VideoProgressExtras(
    val duration: Int,
    val position: Int,
    val repeatCount: Int,
)
