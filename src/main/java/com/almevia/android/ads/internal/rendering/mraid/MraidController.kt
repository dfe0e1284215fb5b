/*
 * Connects a WebView to MRAID. A JavaScript interface sends messages posted by the page to
 * MraidCommandHandler. MraidWebViewClient reports page loads, errors and mraid: URLs back to this
 * class, and a touch listener records when the user last touched the view. The first finished page
 * load moves the state from LOADING to DEFAULT. It then pushes placement, state and orientation,
 * fires ready through MraidNativeToJsBridge, and starts the exposure and volume monitors, which
 * push later updates. destroy must run on the main thread; it stops both monitors, removes the
 * interface and clears the callback.
 */
package com.almevia.android.ads.internal.rendering.mraid

import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import com.almevia.android.ads.internal.rendering.mraid.data.MraidCommand
import com.almevia.android.ads.internal.rendering.mraid.data.PlacementType
import com.almevia.android.ads.internal.rendering.mraid.data.State
import com.almevia.android.ads.internal.rendering.mraid.util.AudioVolumeMonitor
import com.almevia.android.ads.internal.rendering.mraid.util.ViewExposureMonitor
import com.almevia.android.ads.internal.util.mainHandler
import java.util.concurrent.atomic.AtomicReference

class MraidController(
    private val view: WebView,
    private val placementType: PlacementType,
    private val callback: MraidCallback
) {

    private val bridge = MraidNativeToJsBridge(view)
    /**
     * The handler gets hasRecentUserGesture as a function reference, so it can check the touch
     * time again for each command.
     */
    private val commandHandler = MraidCommandHandler(bridge, callback, ::hasRecentUserGesture)
    @Volatile
    private var lastUserInteractionTime: Long = 0L

    /**
     * compareAndSet on this reference makes the ready sequence run at most once, even if
     * onPageFinished fires again.
     */
    private val state = AtomicReference(State.LOADING)

    private val exposureMonitor = ViewExposureMonitor(view, mainHandler) { exposure ->
        bridge.setViewable(exposure.exposedPercentage >= 50.0f)
        // Occlusion rectangles are always sent as null.
        bridge.setCurrentExposure(exposure.exposedPercentage, exposure.visibleRectangle, null)
    }

    private val audioVolumeMonitor = AudioVolumeMonitor(
        context = view.context.applicationContext,
        handler = mainHandler
    ) { volume ->
        bridge.setAudioVolumePercentage(volume)
    }

    init {
        view.addJavascriptInterface(
            MraidJsToNativeBridge(view, commandHandler),
            JAVASCRIPT_INTERFACE_NAME
        )

        view.webViewClient = MraidWebViewClient(controller = this)
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) {
                lastUserInteractionTime = SystemClock.elapsedRealtime()
            }
            // Returning false leaves the touch for the WebView to handle as usual.
            false
        }

    }

    private fun hasRecentUserGesture(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A touch at 10000 ms and a command at 11500 ms give 1500 < 2000, so true; a command at
        // 12000 ms gives false.
        return now - lastUserInteractionTime < GESTURE_TIMEOUT
    }

    internal fun handlePageFinished() {
        if (state.compareAndSet(State.LOADING, State.DEFAULT)) {
            bridge.setPlacementType(placementType.name.lowercase())
            bridge.setState(State.DEFAULT.name.lowercase())
            // Any orientation other than landscape, undefined included, is reported as portrait,
            // and it is always reported as locked.
            val orientation = if (view.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
            bridge.setCurrentAppOrientation(orientation, true)
            bridge.fireReadyEvent()
            callback.onReady?.invoke()

            // The monitors start only after ready has fired, so their updates follow the initial
            // state.
            exposureMonitor.startTracking()
            audioVolumeMonitor.startTracking()
        }
    }

    internal fun handleFatalError(reason: String) {
        callback.onFatalError?.invoke(reason)
    }

    internal fun handleMraidCommand(command: MraidCommand) {
        commandHandler.handleMraidCommand(command)
    }

    fun destroy() {
        // Calling from any other thread throws IllegalStateException before anything is torn down.
        check(Looper.myLooper() == Looper.getMainLooper()) { "destroy() must be called from the main thread" }

        exposureMonitor.stopTracking()
        audioVolumeMonitor.stopTracking()

        // Detach the JS bridge.
        view.removeJavascriptInterface(JAVASCRIPT_INTERFACE_NAME)

        callback.clear()
    }

    companion object {
        private const val JAVASCRIPT_INTERFACE_NAME = "MRAIDNativeBridge"
        private const val GESTURE_TIMEOUT = 2000L
    }
}
