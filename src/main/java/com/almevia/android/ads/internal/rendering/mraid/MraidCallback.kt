/*
 * Holds optional listener lambdas for MRAID events, each null until assigned; clear() sets all
 * five back to null.
 */
package com.almevia.android.ads.internal.rendering.mraid

class MraidCallback {
    /**
     * Receives the url from an open command unchanged, which may be null.
     */
    var onOpen: ((String?) -> Unit)? = null
    var onClose: (() -> Unit)? = null
    var onUnload: (() -> Unit)? = null
    var onFatalError: ((String) -> Unit)? = null
    var onReady: (() -> Unit)? = null

    /** Removes all current callbacks */
    internal fun clear() {
        onOpen = null
        onClose = null
        onUnload = null
        onFatalError = null
        onReady = null
    }
}
