/*
 * Callbacks for open, close, unload, ready and error events of MRAID content.
 */
package com.almevia.android.ads.internal.rendering.mraid

internal interface MraidDelegate {
    fun onOpen(url: String?)
    fun onClose()
    fun onUnload()
    fun onReady()
    fun onError(reason: String)
}
