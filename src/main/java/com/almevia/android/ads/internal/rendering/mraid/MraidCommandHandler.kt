/*
 * Dispatches each parsed MRAID command. Commands that need a user gesture are rejected with an
 * error event through the bridge when hasGesture reports none. Open, close and unload are
 * forwarded to MraidCallback listeners on the main thread; close and unload first set the bridge
 * state to hidden. Expand, resize, playVideo, storePicture, createCalendarEvent and unknown
 * commands each answer with an error event naming the action.
 */
package com.almevia.android.ads.internal.rendering.mraid

import android.os.Looper
import com.almevia.android.ads.internal.rendering.mraid.data.MraidCommand
import com.almevia.android.ads.internal.rendering.mraid.data.State
import com.almevia.android.ads.internal.rendering.mraid.data.action
import com.almevia.android.ads.internal.rendering.mraid.data.requiresGesture
import com.almevia.android.ads.internal.util.mainHandler

/**
 * Handles MRAID commands received from the JavaScript environment.
 */
internal class MraidCommandHandler(
    private val bridge: MraidNativeToJsBridge,
    private val callback: MraidCallback,
    private val hasGesture: () -> Boolean
) {

    fun handleMraidCommand(command: MraidCommand) {
        // hasGesture is called only for commands that require a gesture.
        if (command.requiresGesture && !hasGesture()) {
            bridge.fireErrorEvent("Action requires user gesture", command.action)
            return
        }

        when (command) {
            is MraidCommand.Open -> open(command.url)
            is MraidCommand.Close -> close()
            is MraidCommand.Unload -> unload()
            is MraidCommand.Expand -> expand(command.url)
            is MraidCommand.Resize -> resize()
            is MraidCommand.PlayVideo -> playVideo(command.uri)
            is MraidCommand.StorePicture -> storePicture(command.uri)
            is MraidCommand.CreateCalendarEvent -> createCalendarEvent(command.params)
            is MraidCommand.Unknown -> handleUnknownCommand(command)
        }
    }

    private fun open(url: String?) {
        // On the main thread the listener runs at once; otherwise the call is posted to
        // mainHandler. The posted block reads the listener only when it runs, so a clear() before
        // that means nothing is invoked.
        if (Looper.myLooper() == Looper.getMainLooper()) callback.onOpen?.invoke(url)
        else mainHandler.post { callback.onOpen?.invoke(url) }
    }

    private fun close() {
        // The state is sent as the lowercase enum name, and this happens before the close listener
        // is called or posted.
        bridge.setState(State.HIDDEN.name.lowercase())
        if (Looper.myLooper() == Looper.getMainLooper()) callback.onClose?.invoke()
        else mainHandler.post { callback.onClose?.invoke() }
    }

    private fun unload() {
        bridge.setState(State.HIDDEN.name.lowercase())
        if (Looper.myLooper() == Looper.getMainLooper()) callback.onUnload?.invoke()
        else mainHandler.post { callback.onUnload?.invoke() }
    }

    private fun expand(url: String?) {
        // Always answers with an error event, and the url is not used.
        bridge.fireErrorEvent("expand is not supported", "expand")
    }

    private fun resize() {
        bridge.fireErrorEvent("resize is not supported", "resize")
    }

    private fun playVideo(uri: String?) {
        bridge.fireErrorEvent("playVideo is not supported", "playVideo")
    }

    private fun storePicture(uri: String?) {
        bridge.fireErrorEvent("storePicture is not supported", "storePicture")
    }

    private fun createCalendarEvent(parameters: Map<String, Any?>?) {
        bridge.fireErrorEvent("createCalendarEvent is not supported", "createCalendarEvent")
    }

    private fun handleUnknownCommand(command: MraidCommand.Unknown) {
        // The error event carries the command's own action name, so the script can tell which call
        // failed.
        bridge.fireErrorEvent("Unsupported MRAID command", command.action)
    }
}
