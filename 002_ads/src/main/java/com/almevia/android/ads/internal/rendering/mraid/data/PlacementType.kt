package com.almevia.android.ads.internal.rendering.mraid.data

@Suppress("unused")
internal enum class PlacementType {
    INLINE,

    INTERSTITIAL
}
