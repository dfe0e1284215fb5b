/*
 * Runs a block on the main thread: directly when the caller is already there, otherwise posted to
 * one shared main-looper handler.
 */
package com.almevia.android.ads.internal.util

import android.os.Handler
import android.os.Looper

@PublishedApi
internal val mainHandler = Handler(Looper.getMainLooper())

internal inline fun runOnMainThread(crossinline action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post { action() }
}
