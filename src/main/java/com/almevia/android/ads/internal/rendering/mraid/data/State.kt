/*
 * Five MRAID ad states, from LOADING through HIDDEN.
 */
package com.almevia.android.ads.internal.rendering.mraid.data

internal enum class State {
    LOADING,
    DEFAULT,
    EXPANDED,
    RESIZED,
    HIDDEN
}
