package com.almevia.android.ads.internal.domain

/**
 * A record of Ad data.
 */
data class AdRecord(
    val adUnitId: String,
    val adId: String,
    val adSetId: String,
)
