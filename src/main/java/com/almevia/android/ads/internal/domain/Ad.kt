/*
 * Holds one ad with its creative, price, start and expire times in milliseconds and A/B config;
 * only localCachePath is mutable, defaulting to null.
 */
package com.almevia.android.ads.internal.domain

data class Ad(
    val raw: String,
    val requestId: String,
    val adId: String,
    val adSetId: String,
    val creative: Creative,
    val price: Double,
    val startTimeMillis: Long,
    val expireTimeMillis: Long,
    val encryptedAdToken: String,
    val abConfig: AbConfig,
    var localCachePath: String? = null
)
