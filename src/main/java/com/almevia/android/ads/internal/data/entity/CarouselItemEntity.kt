/*
 * Immutable value holding one carousel item's ctrUrl, body, callToAction and imageUrl strings.
 */
package com.almevia.android.ads.internal.data.entity

data class CarouselItemEntity(
    val ctrUrl: String,
    val body: String,
    val callToAction: String,
    val imageUrl: String
)
