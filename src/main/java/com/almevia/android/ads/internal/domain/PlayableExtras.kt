/*
 * Holds a single latency value in milliseconds, defaulting to zero.
 */
package com.almevia.android.ads.internal.domain

data class PlayableExtras(
    val latencyMs: Long = 0
)
