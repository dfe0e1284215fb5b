/*
 * Shows a native ad's media by keeping one renderer child view at a time and choosing its kind
 * from the ad's creative type. The child becomes a carousel renderer, a video renderer, or an
 * image renderer. A new child replaces the old one only when the needed kind changes. The scale
 * type and controller flag are stored and passed to each renderer as it is created, and they also
 * reach the current renderer when it is of the matching kind. On each measure pass, the child is
 * stretched to fill any dimension the parent fixes exactly. Setting custom makes the view ignore
 * setNativeAd.
 */
package com.almevia.android.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

import com.almevia.android.ads.AdFeatures
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.rendering.MediaViewCarouselRenderer
import com.almevia.android.ads.internal.rendering.MediaViewImageRenderer
import com.almevia.android.ads.internal.rendering.MediaViewRenderer
import com.almevia.android.ads.internal.rendering.MediaViewVideoRenderer
import com.almevia.android.ads.internal.util.PlayableUtils
import com.almevia.android.ads.internal.util.viewability.OMMediaEvents

/**
 * 多媒体视图
 *
 * 由您设置的广告内容确定使用轮播、视频还是图片显示
 *
 * @see NativeAd.creativeType
 *
 */
class MediaView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The renderer child currently shown. It is null until the first NativeAdImpl ad is set, and a
     * renderer of another kind replaces it rather than being added beside it.
     */
    private var renderer: MediaViewRenderer? = null

    /**
     * These settings are stored so that a renderer created later still receives values set
     * earlier. The defaults are FIT_CENTER and showing the controller.
     */
    private var imageScaleType = ImageView.ScaleType.FIT_CENTER
    private var useController = true

    /**
     * While this is true, setNativeAd returns at once, so any existing renderer keeps its current
     * content.
     */
    var custom = false

    fun setNativeAd(ad: NativeAd?, omMediaEvents: OMMediaEvents? = null) {
        if (custom) {
            return
        }

        // A null ad, or an ad that is not a NativeAdImpl, is ignored, and the previous renderer
        // stays as it is.
        if (ad is NativeAdImpl) {
            val currentRenderer: MediaViewRenderer = when (ad.creativeType) {
                NativeAd.CreativeType.CAROUSEL -> getCarouselRenderer()
                // A VIDEO ad whose inline playback is not enabled falls back to the image
                // renderer, so it is shown as a still image.
                NativeAd.CreativeType.VIDEO -> if (AdFeatures.isVideoInlinePlaybackEnabled(ad)) getVideoRenderer() else getImageRenderer()
                NativeAd.CreativeType.IMAGE -> getImageRenderer()
                NativeAd.CreativeType.SPONSORED_IMAGE -> getImageRenderer()
                NativeAd.CreativeType.UNKNOWN -> getImageRenderer()
            }
            // The renderer is attached before the ad is bound to it, and the prompt is then
            // updated on that same renderer.
            currentRenderer.setNativeAd(ad, omMediaEvents)
            PlayableUtils.updatePrompt(currentRenderer, ad)
        }
    }

    /**
     * Returns the current renderer if it is already a carousel. Otherwise it removes the old child
     * and adds a centred WRAP_CONTENT child, whose size onMeasure adjusts later.
     */
    private fun getCarouselRenderer(): MediaViewCarouselRenderer {
        val currentRenderer = renderer
        if (currentRenderer is MediaViewCarouselRenderer) {
            return currentRenderer
        }

        if (currentRenderer != null) {
            super.removeView(currentRenderer)
        }

        val newRenderer = MediaViewCarouselRenderer(context)
        this.renderer = newRenderer
        super.addView(
            newRenderer, FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER
            )
        )

        return newRenderer
    }


    private fun getVideoRenderer(): MediaViewVideoRenderer {
        val currentRenderer = renderer
        if (currentRenderer is MediaViewVideoRenderer) {
            return currentRenderer
        }

        if (currentRenderer != null) {
            super.removeView(currentRenderer)
        }

        val newRenderer = MediaViewVideoRenderer(context)
        // A new renderer could not have seen an earlier setUseController call, so the stored flag
        // is applied here.
        newRenderer.setUseController(useController)
        this.renderer = newRenderer
        super.addView(
            newRenderer, FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER
            )
        )

        return newRenderer
    }

    private fun getImageRenderer(): MediaViewImageRenderer {
        val currentRenderer = renderer
        if (currentRenderer is MediaViewImageRenderer) {
            return currentRenderer
        }

        if (currentRenderer != null) {
            super.removeView(currentRenderer)
        }

        val newRenderer = MediaViewImageRenderer(context)
        // The stored scale type is applied for the same reason: it may have been set before this
        // renderer existed.
        newRenderer.setImageScaleType(imageScaleType)
        this.renderer = newRenderer
        super.addView(
            newRenderer, FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER
            )
        )

        return newRenderer
    }

    /**
     * The child's layout params are rewritten before super.onMeasure, so the child is measured
     * with the new values. For example, a fixed 300dp width (EXACTLY) and a wrap_content height
     * (AT_MOST) give a MATCH_PARENT width and a WRAP_CONTENT height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        renderer?.layoutParams?.apply {
            width = when (MeasureSpec.getMode(widthMeasureSpec)) {
                MeasureSpec.EXACTLY -> LayoutParams.MATCH_PARENT
                else -> LayoutParams.WRAP_CONTENT
            }

            height = when (MeasureSpec.getMode(heightMeasureSpec)) {
                MeasureSpec.EXACTLY -> LayoutParams.MATCH_PARENT
                else -> LayoutParams.WRAP_CONTENT
            }
        }


        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Takes effect immediately only when the current renderer is an image renderer. Otherwise it
     * waits until getImageRenderer creates one.
     */
    fun setImageScaleType(scaleType: ImageView.ScaleType) {
        this.imageScaleType = scaleType
        (renderer as? MediaViewImageRenderer)?.setImageScaleType(scaleType)
    }

    /**
     * Takes effect immediately only on a current video renderer. Otherwise it is applied when
     * getVideoRenderer creates one.
     */
    fun setUseController(useController: Boolean) {
        this.useController = useController
        (renderer as? MediaViewVideoRenderer)?.setUseController(useController)
    }
}
