/*
 * Builds the text of calls to window.mraid functions and has the WebView evaluate each one on its
 * own thread. The window.mraid && guard makes every call a no-op until the page script has defined
 * mraid. Values are written straight into the source text: strings in single quotes, booleans and
 * numbers as literals, rectangles as JSON objects and missing values as null.
 */
package com.almevia.android.ads.internal.rendering.mraid

import android.graphics.Rect
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * It handles sending information back to the JavaScript script in the WebView, using
 * [WebView.evaluateJavascript] method.
 */
internal class MraidNativeToJsBridge(private val view: WebView) {

    fun setPlacementType(placementType: String) {
        evaluateJS(
            "window.mraid && window.mraid._setPlacementType('${placementType}')"
        )
    }

    fun setState(newState: String) {
        evaluateJS(
            "window.mraid && window.mraid._setState('${newState}')"
        )
    }

    fun setViewable(isViewable: Boolean) {
        evaluateJS(
            "window.mraid && window.mraid._setViewable($isViewable)"
        )
    }

    fun fireReadyEvent() {
        evaluateJS(
            "window.mraid && window.mraid._fireEvent('ready')"
        )
    }

    fun fireErrorEvent(message: String, action: String) {
        evaluateJS(
            "window.mraid && window.mraid._fireEvent('error', '${message.escapeForJs()}', '${action}')"
        )
    }

    fun setCurrentExposure(
        exposedPercentage: Float,
        visibleRectangle: Rect?,
        occlusionRectangles: List<Rect>?
    ) {
        // Rect(10, 20, 110, 70) becomes {"x":10,"y":20,"width":100,"height":50}; a null rectangle
        // or list becomes the literal null.
        val visibleRectJson = visibleRectangle
            ?.toJsonObject()
            ?.toString() ?: "null"
        val occlusionRectJson = occlusionRectangles
            ?.map { it.toJsonObject() }
            ?.let { JSONArray(it).toString() } ?: "null"

        evaluateJS(
            "window.mraid && window.mraid._setCurrentExposure($exposedPercentage, $visibleRectJson, $occlusionRectJson)"
        )
    }

    /**
     * A volume of 42.5 gives _setAudioVolumePercentage(42.5), and null gives
     * _setAudioVolumePercentage(null).
     */
    fun setAudioVolumePercentage(volumePercentage: Float?) {
        evaluateJS(
            "window.mraid && window.mraid._setAudioVolumePercentage(${volumePercentage ?: "null"})"
        )
    }

    fun setCurrentAppOrientation(orientation: String, locked: Boolean) {
        evaluateJS(
            "window.mraid && window.mraid._setCurrentAppOrientation('${orientation}', ${locked})"
        )
    }

    private fun evaluateJS(script: String) {
        // Posting queues the script on the view's thread, so any thread can call this, and scripts
        // run in the order they were posted; the result is discarded.
        view.post {
            view.evaluateJavascript(script, null)
        }
    }

    private fun Rect.toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("x", left)
            put("y", top)
            put("width", width())
            put("height", height())
        }
    }

    /**
     * Backslashes are replaced first, so the backslashes added by the later replacements are not
     * doubled; it's becomes it\'s and stays inside the single-quoted literal.
     */
    private fun String.escapeForJs() = this
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")

}
