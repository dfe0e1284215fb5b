/*
 * Measures how much of a view is on screen and passes the result to a callback whenever the
 * percentage changes. While tracking, pre-draw, scroll and global-layout events each request a
 * check, and these requests are merged into one check posted 100 ms later. Every check then queues
 * a heartbeat 900 ms out that requests another check, so exposure is re-read about once a second
 * even with no view events. A new request cancels the waiting heartbeat. stopTracking removes the
 * listeners and both posted runnables and resets the last percentage, so the next start reports
 * again.
 */
package com.almevia.android.ads.internal.rendering.mraid.util

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver

class ViewExposureMonitor(
    private val view: View,
    private val handler: Handler = Handler(Looper.getMainLooper()),
    private val onExposureChanged: (ExposureData) -> Unit
) {
    private var isTracking = false
    private var isScheduled = false
    private val tempRect = Rect()
    private val tempLocation = IntArray(2)
    /**
     * The value -1 never matches a computed percentage, which is never negative, so the first
     * check always reports.
     */
    private var lastExposedPercentage = -1f

    /**
     * Returning true lets the draw go ahead; the listener only schedules a check.
     */
    private val onPreDrawListener = ViewTreeObserver.OnPreDrawListener {
        if (isTracking) {
            scheduleExposureCheck()
        }
        true
    }

    private val onScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        if (isTracking) {
            scheduleExposureCheck()
        }
    }

    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (isTracking) {
            scheduleExposureCheck()
        }
    }

    private val exposureCheckRunnable = Runnable {
        isScheduled = false
        checkExposure()

        // Schedule the next periodic check so changes without layout/scroll events are still caught
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MILLIS)
    }

    private val heartbeatRunnable = Runnable {
        if (isTracking) {
            scheduleExposureCheck()
        }
    }

    fun startTracking() {
        if (isTracking) return
        isTracking = true

        // Listeners are added only if the tree observer is alive; the first check and the
        // heartbeat chain still run without them.
        view.viewTreeObserver?.let { observer ->
            if (observer.isAlive) {
                observer.addOnPreDrawListener(onPreDrawListener)
                observer.addOnScrollChangedListener(onScrollChangedListener)
                observer.addOnGlobalLayoutListener(onGlobalLayoutListener)
            }
        }

        scheduleExposureCheck()
    }

    fun stopTracking() {
        if (!isTracking) return

        isTracking = false

        view.viewTreeObserver?.let { observer ->
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(onPreDrawListener)
                observer.removeOnScrollChangedListener(onScrollChangedListener)
                observer.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            }
        }

        handler.removeCallbacks(exposureCheckRunnable)
        handler.removeCallbacks(heartbeatRunnable)

        isScheduled = false
        lastExposedPercentage = -1.0f
    }

    /**
     * isScheduled is cleared only when the check runs, so calls in the meantime are ignored.
     * Removing the heartbeat keeps a single pending chain instead of two.
     */
    private fun scheduleExposureCheck() {
        if (isScheduled) {
            return
        }

        isScheduled = true
        handler.removeCallbacks(heartbeatRunnable)
        handler.postDelayed(exposureCheckRunnable, CHECK_THROTTLE_MILLIS)
    }

    private fun checkExposure() {
        val exposureData = calculateExposure()

        if (exposureData.exposedPercentage != lastExposedPercentage) {
            lastExposedPercentage = exposureData.exposedPercentage
            onExposureChanged(exposureData)
        }
    }

    private fun calculateExposure(): ExposureData {
        // A view that is hidden, lacks window focus or sits in an invisible window counts as 0%
        // with no rectangle, without being measured.
        if (!view.isShown || !view.hasWindowFocus() || view.windowVisibility != View.VISIBLE) {
            return ExposureData(
                exposedPercentage = 0f,
                visibleRectangle = null
            )
        }

        val hasVisibleRect = view.getGlobalVisibleRect(tempRect)
        if (!hasVisibleRect || tempRect.isEmpty) {
            return ExposureData(
                exposedPercentage = 0f,
                visibleRectangle = null
            )
        }

        val viewWidth = view.width
        val viewHeight = view.height
        if (viewWidth <= 0 || viewHeight <= 0) {
            return ExposureData(
                exposedPercentage = 0f,
                visibleRectangle = null
            )
        }

        val visibleWidth = tempRect.width()
        val visibleHeight = tempRect.height()
        val visibleArea = visibleWidth.toLong() * visibleHeight.toLong()
        val totalArea = viewWidth.toLong() * viewHeight.toLong()

        // For example, a 200×100 px view with 200×50 px visible gives 10000 * 100 / 20000 = 50.
        // The Long products keep large areas from overflowing Int.
        val exposedPercentage = (visibleArea * 100f) / totalArea

        // Converts the visible rect to the view's own origin in dp: with density 2, global left
        // 300 and screen x 200, left becomes 50.
        view.getLocationOnScreen(tempLocation)
        val density = view.resources.displayMetrics.density
        val localRect = Rect(
            ((tempRect.left - tempLocation[0]) / density).toInt(),
            ((tempRect.top - tempLocation[1]) / density).toInt(),
            ((tempRect.right - tempLocation[0]) / density).toInt(),
            ((tempRect.bottom - tempLocation[1]) / density).toInt()
        )

        return ExposureData(
            exposedPercentage = exposedPercentage,
            visibleRectangle = localRect
        )
    }

    companion object {
        private const val CHECK_THROTTLE_MILLIS = 100L

        private const val HEARTBEAT_INTERVAL_MILLIS = 900L
    }

}
