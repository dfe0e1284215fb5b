/*
 * Drives ViewabilityChecker on the handler's thread and calls onViewabilityChanged with a new
 * ViewabilityState whenever the checker reports a change. Checks are triggered by pre-draw
 * callbacks and by a heartbeat. Each check runs 100 ms after it is scheduled and then posts the
 * heartbeat 900 ms later, so an idle view is checked about once a second. isScheduled merges
 * triggers so that at most one check is pending.
 */
package com.almevia.android.ads.internal.util.viewability

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver

class ViewabilityTracker(
    private val view: View,
    private val handler: Handler = Handler(Looper.getMainLooper()),
    private val onViewabilityChanged: (ViewabilityState) -> Unit,
) {
    private var isTracking = false
    private var isScheduled = false
    private val viewabilityChecker = ViewabilityChecker(view)

    private val onPreDrawListener = ViewTreeObserver.OnPreDrawListener {
        if (isTracking) {
            scheduleViewabilityCheck()
        }
        // Returning true lets the pending draw go ahead.
        true
    }

    private val viewabilityRunnable: Runnable = Runnable {
        isScheduled = false
        if (viewabilityChecker.hasChanged()) {
            onViewabilityChanged(viewabilityChecker.state)
        }
        // The heartbeat is posted even after stopTracking, and it then does nothing because
        // isTracking is false.
        handler.postDelayed(heartbeatRunnable, 900L)
    }

    private val heartbeatRunnable = Runnable {
        if (isTracking) {
            scheduleViewabilityCheck()
        }
    }

    fun startTracking() {
        if (isTracking) return
        isTracking = true

        val viewTreeObserver = view.viewTreeObserver
        if (viewTreeObserver != null && viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(onPreDrawListener)
        }
        scheduleViewabilityCheck()
    }

    fun stopTracking() {
        if (!isTracking) return
        isTracking = false

        val viewTreeObserver = view.viewTreeObserver
        if (viewTreeObserver != null && viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnPreDrawListener(onPreDrawListener)
        }

        handler.removeMessages(0)
        isScheduled = false
        // Resetting the checker makes a later startTracking count visible time from zero.
        viewabilityChecker.reset()
    }

    private fun scheduleViewabilityCheck() {
        // Cancel the pending [heartbeatRunnable] and plan the next check.
        // Set [isScheduled] to avoid checking more than once in a tick.
        if (isScheduled) return
        isScheduled = true
        handler.removeCallbacks(heartbeatRunnable)
        handler.postDelayed(viewabilityRunnable, 100L)
    }
}
