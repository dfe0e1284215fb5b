/*
 * Pairs an exposed-area percentage with its visible rectangle, which is null when nothing is
 * measured.
 */
package com.almevia.android.ads.internal.rendering.mraid.util

import android.graphics.Rect

data class ExposureData(
    val exposedPercentage: Float,
    val visibleRectangle: Rect?
)
