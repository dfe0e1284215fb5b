package com.almevia.android.ads.internal.rendering.mraid.data

/**
 * params is null when the source had no params object.
 */
internal data class MraidMessage(
    val action: String,
    val params: Map<String, Any?>? = null
)
