package com.almevia.android.ads.internal.util

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver

/**
 * [VisibilityTracker] is a class which helps to track visibility of a specific view.
 *
 * *** Important: This class requires calling [startTracking] and [stopTracking] ***
 *
 * You can create an instance of this class and call [startTracking] to begin visibility tracking
 * for the specified view. Once you call [stopTracking], no further visibility events will be
 * triggered. The visibility state is calculated based on the view's visibility and its window
 * focus state. Visibility checks are scheduled on pre-draw and when the window gains focus, and
 * run 100ms after being scheduled.
 *
 *
 * @param view The view for tracking visibility.
 * @param handler The [Handler] used for scheduling visibility change checks. Default handler is
 * based on the main thread's looper.
 * @param onVisibilityChanged callback that is executed whenever the visibility state of the view
 * changes. The callback takes two parameters:
 *       - `visiblePixels (Long)`:
 *          The number of the view's pixels that are currently visible, taken from its global
 *          visible rectangle.
 *       - `totalPixels (Long)`:
 *         The total number of the view's pixels. In other words it is the product of the
 *         view's width and height.
 *
 * By using the information provided by these parameters, you can determine whether the view
 * is fully visible (`visiblePixels` equals `totalPixels`),
 * not visible at all (`visiblePixels` equals 0), or partially visible (`visiblePixels` is greater
 * than 0 but less than `totalPixels`).
 *
 */
public class VisibilityTracker(
        private val view: View,
        private val handler: Handler = Handler(Looper.getMainLooper()),
        private val onVisibilityChanged: (Long, Long) -> Unit,
) {

    /**
     * Guards against registering the listeners twice and against scheduling after stop.
     */
    private var isTracking = false
    /**
     * At most one visibilityRunnable is pending at a time.
     */
    private var isVisibilityScheduled = false

    /**
     * Runnable task for checking visibility changes.
     *
     * It computes the number of visible pixels of the view by obtaining its global visible
     * rectangle. If the view is not shown, does not have window focus or its window is not
     * visible, it will set the computed rectangle empty, emulating not being visible at all.
     *
     * The method then compares the current visibility state with the last known state. If there
     * are changes, it calls the `onVisibilityChanged` callback with the visible and total pixel
     * counts. The runnable also updates the tracking of the last states of visibility.
     */
    private val visibilityRunnable = object : Runnable {
        private val tempRect = Rect()
        private var last = 0L
        private var lastTotalPixels = 0L

        override fun run() {
            // Cleared first so a pre-draw during the callback can schedule the next check.
            isVisibilityScheduled = false
            // A view that is not shown, not focused or whose window is hidden counts as zero
            // visible pixels.
            if(!view.isShown || !view.hasWindowFocus()) {
                tempRect.setEmpty()
            } else if(view.windowVisibility != View.VISIBLE || !view.getGlobalVisibleRect(tempRect)) {
                tempRect.setEmpty()
            }
            // Long math avoids Int overflow; a 1080x1920 rectangle gives 2073600.
            val visiblePixels = tempRect.width().toLong() * tempRect.height().toLong()
            val totalPixels = view.width.toLong() * view.height.toLong()
            // Reports only changes; both last values start at 0, so a first check of a zero-size
            // view reports nothing.
            if (visiblePixels != last || totalPixels != lastTotalPixels) {
                onVisibilityChanged(visiblePixels, totalPixels)
            }
            // These values survive stop and start, so restarting on an unchanged view reports
            // nothing.
            last = visiblePixels
            lastTotalPixels = totalPixels
        }
    }

    private val onPreDrawListener = ViewTreeObserver.OnPreDrawListener {
        if (isTracking) scheduleVisibilityCheck()
        // Returning true lets the draw proceed; the listener only observes.
        true
    }

    private val onWindowFocusChangeListener = ViewTreeObserver.OnWindowFocusChangeListener {
        // Losing focus schedules nothing; it is seen only by a later check.
        if (isTracking && it) {
            scheduleVisibilityCheck()
        }
    }

    /**
     * Starts tracking the visibility of the view. If the tracker is already active, this
     * method does nothing. When started, it adds pre-draw and window focus listeners to the view's
     * tree observer. After setting up the listeners, it schedules the initial visibility check.
     */
    public fun startTracking() {
        if (isTracking) return
        isTracking = true

        // Without a live observer no listeners are added and only the initial check below runs.
        view.viewTreeObserver?.run {
            if(isAlive) {
                addOnPreDrawListener(onPreDrawListener)
                addOnWindowFocusChangeListener(onWindowFocusChangeListener)
            }
        }

        scheduleVisibilityCheck()
    }

    /**
     * Stops the visibility tracking of the view. If the tracker is not active, this method
     * does nothing. When stopped, it removes the previously added listeners and cancels any
     * pending visibility check.
     */
    public fun stopTracking() {
        if (!isTracking) return
        isTracking = false

        view.viewTreeObserver?.run {
            if(isAlive) {
                removeOnPreDrawListener(onPreDrawListener)
                removeOnWindowFocusChangeListener(onWindowFocusChangeListener)
            }
        }

        // Cancels the pending check so no callback fires after stop; the flag is reset so a later
        // start can schedule again.
        handler.removeCallbacks(visibilityRunnable)
        isVisibilityScheduled = false
    }

    /**
     * Schedules a delayed visibility check. If a visibility check is already scheduled, this method
     * does nothing. It schedules the [visibilityRunnable] to run after 100ms.
     *
     * It ensures that a new visibility check is not scheduled until the current check is
     * completed.
     */
    private fun scheduleVisibilityCheck() {
        if (isVisibilityScheduled) return
        isVisibilityScheduled = true
        // Checks run 100 ms after the first trigger, so pre-draws within that window collapse into
        // one check.
        handler.postDelayed(visibilityRunnable, 100L)
    }
}
