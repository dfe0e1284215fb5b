package com.almevia.android.ads.internal.domain

/**
 * Mutable playback state kept per ad session; -1 marks position or volume as not yet known.
 */
data class AdPlaybackState(
    /**
     * Number of times this ad has been played.
     */
    var repeatCount: Int = 0,

    /**
     * Video playback position in millisecond, -1 when unknown.
     */
    var position: Long = -1L,

    /**
     * The ratio of volume and maxVolume, -1 when unknown.
     */
    var volume: Float = -1.0f,

    /**
     * Ask video player to start playback when loading complete.
     */
    var playWhenReady: Boolean = false,
)
