/*
 * Holds an ad view's viewport size, bounds and five visible-time values, and joins each group into
 * a comma-separated string.
 */
package com.almevia.android.ads.internal.domain

data class AdViewability(
    val viewportWidth: Int,
    val viewportHeight: Int,
    val viewTop: Int,
    val viewLeft: Int,
    val viewRight: Int,
    val viewBottom: Int,
    val visibleTime100: Long,
    val visibleTime75: Long,
    val visibleTime50: Long,
    val visibleTime25: Long,
    val visibleTime1: Long
) {
    val viewportSize: String
        get() {
            return "$viewportWidth,$viewportHeight"
        }
    val visibleTimes: String
        get() {
            return "$visibleTime100,$visibleTime75,$visibleTime50,$visibleTime25,$visibleTime1"
        }
    val viewPosition: String
        get() {
            // Order is top, left, bottom, right, unlike the constructor; top 0, left 0, right 100,
            // bottom 50 gives "0,0,50,100".
            return "$viewTop,$viewLeft,$viewBottom,$viewRight"
        }
}
