/*
 * Value holder for three viewability measurements, each kept as a string.
 */
package com.almevia.android.ads.internal.domain

data class ViewabilityExtras(val viewportSize: String, val timeOnScreenInMillis: String, val creativePosition: String)
