package com.almevia.android.ads.internal.domain

/**
 * All three values are held as strings, not numbers.
 */
internal data class ViewabilityExtras(val viewportSize: String, val timeOnScreenInMillis: String, val creativePosition: String)
