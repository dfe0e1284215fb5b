/*
 * Carries a page index and scroll depth, with seq and status defaulting to zero.
 */
package com.almevia.android.ads.internal.domain

internal data class BrowserExtras(
    val seq: Int = 0,
    val status: Int = 0,
    val pageIndex: Int,
    val scrollDepth: Float
)
