/*
 * Enumerates the two placement kinds, inline and interstitial, for MRAID rendering.
 */
package com.almevia.android.ads.internal.rendering.mraid.data

@Suppress("unused")
enum class PlacementType {
    INLINE,

    INTERSTITIAL
}
