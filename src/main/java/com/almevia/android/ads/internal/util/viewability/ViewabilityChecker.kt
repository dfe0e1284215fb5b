/*
 * Measures how much of a view is on screen and feeds that percentage into a VisibleTimeCounter
 * with thresholds of 100, 75, 50, 25 and 1 percent. Each hasChanged call takes a fresh snapshot,
 * updates the counter and keeps the snapshot. state then reports that snapshot's geometry with the
 * counter's longest visible times. Until hasChanged runs, state reports zeros, and reset clears
 * both the snapshot and the timings.
 */
package com.almevia.android.ads.internal.util.viewability

import android.graphics.Rect
import android.view.View

class ViewabilityChecker(private val view: View) {
    private var firstVisibleNotified = false
    private var snapshot: Snapshot? = null
    private val counter = VisibleTimeCounter(100, 75, 50, 25, 1)

    // Reuse objects to avoid excessive allocations.
    private val tempRect = Rect()
    private val tempLocation = IntArray(2)

    fun reset() {
        firstVisibleNotified = false
        snapshot = null
        counter.reset()
    }

    fun hasChanged(): Boolean {
        val snapshot = viewabilitySnapshot
        var hasChanged = counter.update(snapshot.visiblePercent, snapshot.updatedAt)
        // The counter reports no change when a threshold is first reached, only when a stored time
        // grows, so the first snapshot with any visible pixels forces a change once per reset.
        if (!firstVisibleNotified && snapshot.visiblePixels > 0) {
            firstVisibleNotified = true
            hasChanged = true
        }
        this.snapshot = snapshot
        return hasChanged
    }

    /**
     * A new Snapshot is built on each read and stamped with the wall clock; missing resources
     * leave density and viewport at 0.
     */
    private val viewabilitySnapshot: Snapshot
        get() {
            val displayMetrics = view.resources?.displayMetrics
            val isViewable = view.isShown
                    && view.hasWindowFocus()
                    && view.windowVisibility == View.VISIBLE
                    && view.getGlobalVisibleRect(tempRect)

            // The && chain stops at the first failing check, so getGlobalVisibleRect may not have
            // run and tempRect may still hold the previous rectangle; emptying it makes the
            // visible area zero.
            if (!isViewable) {
                tempRect.setEmpty()
            }

            // Get the view location on the screen.
            view.getLocationOnScreen(tempLocation)
            return Snapshot(
                System.currentTimeMillis(),
                displayMetrics?.density ?: 0f,
                displayMetrics?.widthPixels ?: 0,
                displayMetrics?.heightPixels ?: 0,
                tempLocation[1], // viewTop
                tempLocation[0], // viewLeft
                tempLocation[0] + view.width, // viewRight
                tempLocation[1] + view.height, // viewBottom
                tempRect.top, // visibleTop
                tempRect.left, // visibleLeft
                tempRect.right, // visibleRight
                tempRect.bottom, // visibleBottom

            )
        }

    val state: ViewabilityState
        get() = ViewabilityState(
            viewportWidth = snapshot?.viewportWidth ?: 0,
            viewportHeight = snapshot?.viewportHeight ?: 0,
            viewTop = snapshot?.viewTop ?: 0,
            viewLeft = snapshot?.viewLeft ?: 0,
            viewRight = snapshot?.viewRight ?: 0,
            viewBottom = snapshot?.viewBottom ?: 0,
            visibleTop = snapshot?.visibleTop ?: 0,
            visibleLeft = snapshot?.visibleLeft ?: 0,
            visibleRight = snapshot?.visibleRight ?: 0,
            visibleBottom = snapshot?.visibleBottom ?: 0,
            visibleTime100 = counter.getVisibleTime(100),
            visibleTime75 = counter.getVisibleTime(75),
            visibleTime50 = counter.getVisibleTime(50),
            visibleTime25 = counter.getVisibleTime(25),
            visibleTime1 = counter.getVisibleTime(1)
        )
}
