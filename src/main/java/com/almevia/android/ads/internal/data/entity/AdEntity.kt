/*
 * Holds one ad's identifiers, creative, price, timing values and encrypted token; only abConfig is
 * mutable, starting null.
 */
package com.almevia.android.ads.internal.data.entity

data class AdEntity(
    val raw: String,
    val requestId: String,
    val adId: String,
    val adSetId: String,
    val creative: CreativeEntity,
    val price: Double,
    val startTimeMs: Long,
    val expirationMs: Long,
    val encryptedAdToken: String,
    var abConfig: Map<String, String>? = null
)
