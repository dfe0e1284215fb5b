/*
 * Binds a native ad to a view and ties its registration with NativeAdViewHelper to window
 * attachment. The ad is registered once it is both set and attached. It is unregistered on detach
 * or when another ad replaces it. The isRegistered flag keeps register and unregister calls
 * paired, so neither is repeated.
 */
package com.almevia.android.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.almevia.android.ads.internal.NativeAdImpl

class NativeAdView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    var advertiserView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var headlineView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null
    var starRatingView: View? = null
    var addonView: AddonView? = null
    var adTagView: View? = null

    /**
     * Only a NativeAdImpl is kept. The ad stays stored after detach, so reattaching the view
     * registers the same ad again.
     */
    private var ad: NativeAdImpl? = null
    /**
     * Lazy, so the helper is created on the first registration.
     */
    private val adHelper by lazy { NativeAdViewHelper(this) }
    private var isRegistered = false

    /**
     * For example, calling this with ad B while attached and ad A registered unregisters A, stores
     * B, then registers B. While detached, B is only stored until onAttachedToWindow runs. A null
     * ad or a foreign type leaves A in place.
     */
    fun setNativeAd(ad: NativeAd?) {
        val impl = ad as? NativeAdImpl
        if (impl != null) {
            if (this.ad != null) {
                tryUnregister()
            }

            this.ad = impl
            if (isAttachedToWindow) {
                tryRegister(impl)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        ad?.apply {
            tryRegister(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        tryUnregister()
    }

    /**
     * Setting the flag before calling the helper marks the ad as registered even if the helper
     * call does not finish.
     */
    private fun tryRegister(ad: NativeAdImpl) {
        if (!isRegistered) {
            isRegistered = true
            adHelper.register(ad)
        }
    }

    private fun tryUnregister() {
        if (isRegistered) {
            isRegistered = false
            adHelper.unregister()
        }
    }
}
