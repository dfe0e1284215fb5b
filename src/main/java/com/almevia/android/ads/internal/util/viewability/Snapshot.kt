/*
 * Holds one measurement of a view's screen bounds, its visible part and the display size, and
 * derives the visible area and the percentage of the view it covers.
 */
package com.almevia.android.ads.internal.util.viewability

internal class Snapshot(
    val updatedAt: Long,
    val density: Float,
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
) {
    val visiblePixels: Long
        get() {
            val visibleWidth = visibleRight - visibleLeft
            val visibleHeight = visibleBottom - visibleTop
            return if (visibleWidth > 0 && visibleHeight > 0) visibleWidth.toLong() * visibleHeight else 0
        }

    val visiblePercent: Int
        get() {
            val viewWidth = viewRight - viewLeft
            val viewHeight = viewBottom - viewTop
            // Example: a 200x100 view with a 200x50 visible part gives 10000 * 100 / 200 / 100 =
            // 50, and integer division rounds any fraction down.
            return if (viewWidth > 0 && viewHeight > 0)
                (visiblePixels * 100 / viewWidth / viewHeight).toInt()
            else 0
        }

}
