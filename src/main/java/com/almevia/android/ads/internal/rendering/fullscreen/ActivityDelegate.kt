package com.almevia.android.ads.internal.rendering.fullscreen

import android.os.Bundle

/**
 * The lifecycle calls AdActivity forwards to the delegate that renders its ad.
 */
interface ActivityDelegate {
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
}
