package com.almevia.android.ads.internal.domain

/**
 * A record of Ad data.
 */
internal data class AdRecord(
    val adUnitId: String,
    val adId: String,
    val adSetId: String,
)
