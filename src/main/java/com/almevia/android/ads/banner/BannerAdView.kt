package com.almevia.android.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.almevia.android.ads.AdSize
import com.almevia.android.ads.internal.BannerAdImpl
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.util.AdViewHelper

/**
 * This class provides a layout that users can render the banner ad into.
 *
 * Extend from this class and implement your own layout for the ad view.
 *
 * Sample implementation:
 *
 * <pre class="prettyprint">
 * class CustomBannerAdView @JvmOverloads constructor(
 *    context: Context,
 *    attrs: AttributeSet? = null,
 *    defStyleAttr: Int = 0
 * ) : BannerAdView(context, attrs, defStyleAttr) {
 *
 *     ...
 *
 *     override fun onRenderAd(adSession: AdSession?) {
 *         ...
 *     }
 *
 *     ...
 * }
 * </pre>
 */
abstract class BannerAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val adViewHelper by lazy {
        AdViewHelper(this)
    }

    /**
     * The banner ad attached to this view.
     */
    var ad: BannerAdImpl? = null

    /**
     * The [AdSize] used to measure this view.
     */
    var adSize: AdSize? = null

    /**
     * The [AdSession] rendered into this view. Setting a different value calls [onRenderAd].
     */
    var adSession: AdSession? = null
        set(adSession) {
            // Compared with equals, so assigning an equal session does not re-render, while
            // changing to null calls onRenderAd(null).
            if (field != adSession) {
                field = adSession
                onRenderAd(adSession)
            }
        }

    protected abstract fun onRenderAd(adSession: AdSession?)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // register runs only on attach, with the ad held then; an ad set after attaching is not
        // registered until the next attach.
        adViewHelper.register(ad)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        adViewHelper.unregister()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newWidthMeasureSpec = widthMeasureSpec
        var newHeightMeasureSpec = heightMeasureSpec
        // A missing adSize or a non-positive size leaves that dimension's parent spec unchanged.
        val width = adSize?.getWidthInPixels(context) ?: 0
        if (width > 0) {
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                View.resolveSize(width, widthMeasureSpec),
                MeasureSpec.EXACTLY
            )
        }

        var height = adSize?.getHeightInPixels(context) ?: 0
        if (height > 0) {
            // Scales height by the width actually granted, keeping the ratio: 640x100 px under a
            // 480 px AT_MOST width gives 100*480/640 = 75 px.
            if (width > 0) {
                // Calc height again if width has been changed.
                height = height * MeasureSpec.getSize(newWidthMeasureSpec) / width
            }
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                View.resolveSize(height, heightMeasureSpec),
                MeasureSpec.EXACTLY
            )
        }

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }

}
