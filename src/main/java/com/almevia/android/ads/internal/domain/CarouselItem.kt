/*
 * One carousel entry with body text, an optional image, a call-to-action and a click-through URL.
 */
package com.almevia.android.ads.internal.domain

data class CarouselItem(
    val body: String,
    val image: Image?,
    val callToAction: String,
    val clickThroughUrl: String
)
