/*
 * Base FrameLayout for native-ad media views. The two-argument setNativeAd drops the OMMediaEvents
 * and calls the one-argument form, which does nothing here, so subclasses override whichever form
 * they need.
 */
package com.almevia.android.ads.internal.rendering

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.util.viewability.OMMediaEvents

abstract class MediaViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    open fun setNativeAd(ad: NativeAdImpl?) {
        // do nothing
    }

    open fun setNativeAd(ad: NativeAdImpl?, omMediaEvents: OMMediaEvents?) {
        setNativeAd(ad)
    }
}
