/*
 * Immutable report of a view's screen geometry and of the longest continuous visible time, in
 * milliseconds, for each coverage threshold.
 */
package com.almevia.android.ads.internal.util.viewability

data class ViewabilityState(
    val viewportWidth: Int,
    val viewportHeight: Int,
    val viewTop: Int,
    val viewLeft: Int,
    val viewRight: Int,
    val viewBottom: Int,
    val visibleTop: Int,
    val visibleLeft: Int,
    val visibleRight: Int,
    val visibleBottom: Int,
    val visibleTime100: Long,
    val visibleTime75: Long,
    val visibleTime50: Long,
    val visibleTime25: Long,
    val visibleTime1: Long
) {
    val visible: Boolean
        get() = visibleRight > visibleLeft && visibleBottom > visibleTop

    /**
     * True once the 100, 75 or 50 percent time reaches one second; the 25 and 1 percent times are
     * not considered.
     */
    val viewable: Boolean
        get() = visibleTime100 >= 1000 || visibleTime75 >= 1000 || visibleTime50 >= 1000
}
