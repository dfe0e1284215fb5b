/*
 * Parses MRAID messages from two sources: a URI, whose host is the action and whose query
 * parameters are the params, or a JSON object with "action" and optional "params".
 */
package com.almevia.android.ads.internal.rendering.mraid.data

import android.net.Uri
import org.json.JSONObject

internal data class MraidMessage(
    val action: String,
    val params: Map<String, Any?>? = null
)

internal fun Uri.toMraidMessage(): MraidMessage? {
    val cmd = host ?: return null
    /**
     * For a repeated key, getQueryParameter keeps only the first value.
     */
    val params = queryParameterNames.associateWith { getQueryParameter(it) }
    return MraidMessage(cmd, params)
}

internal fun JSONObject.toMraidMessage(): MraidMessage {
    // Throws JSONException if "action" is absent.
    val action = getString("action")
    val params = optJSONObject("params")?.let { json ->
        buildMap {
            json.keys().forEach {
                put(it, json[it])
            }
        }
    }
    return MraidMessage(action, params)
}
