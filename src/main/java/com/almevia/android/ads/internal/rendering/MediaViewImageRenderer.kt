/*
 * Native-ad media view that shows either a still image or, for video creatives, a cover frame
 * under a centred play icon. setNativeAd chooses the branch by creative type. Every Glide load is
 * skipped while the context is a destroyed or finishing Activity. The overlay icon is created
 * once, on the first video ad, and is afterwards only shown or hidden. onMeasure makes the inner
 * image fill each dimension that is measured exactly and wrap content otherwise.
 */
package com.almevia.android.ads.internal.rendering

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.nativead.NativeAd

class MediaViewImageRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MediaViewRenderer(context, attrs, defStyleAttr) {

    private val imageView = ImageView(context)
    private var overlayView: ImageView? = null
    /**
     * Fallback used only when the creative supplies no scale type; it must be set before
     * setNativeAd to take effect.
     */
    private var imageScaleType = ImageView.ScaleType.FIT_CENTER
    init {
        super.addView(
            imageView,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
    }

    fun setImageScaleType(scaleType: ImageView.ScaleType) {
        imageScaleType = scaleType
    }

    override fun setNativeAd(ad: NativeAdImpl?) {
        // A null ad falls into the else branch and loads a null URI.
        when (ad?.creativeType) {
            NativeAd.CreativeType.VIDEO -> {
                imageView.setBackgroundColor(Color.BLACK)
                imageView.isClickable = false
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER

                val coverUrl = ad?.creative?.video?.coverUrl
                val videoUrl = ad?.creative?.video?.videoUrl
                if (!coverUrl.isNullOrEmpty()) {
                    setImageUri(coverUrl)
                } else {
                    // With no cover URL, Glide is asked to decode the video URL itself as a bitmap
                    // for the still.
                    setVideoUri(videoUrl)
                }
                ensureOverlayPlayIconAttached()
                overlayView?.visibility = VISIBLE
            }

            else -> {
                imageView.background = null
                val imageClickable = ad?.creative?.isImageClickable == true
                // When the creative marks its image clickable, the image view is made
                // non-clickable so it does not consume touches meant for the parent.
                imageView.isClickable = !imageClickable
                imageView.scaleType = ad?.creative?.imageScaleType ?: imageScaleType

                val uri = ad?.images?.firstOrNull()?.uri
                setImageUri(uri)
                // This hides an overlay left over from an earlier video ad; the overlay stays null
                // if no video was ever shown.
                overlayView?.visibility = View.GONE
            }
        }
    }

    private fun setImageUri(uri: String?) {
        if (isValidContextForGlide(context)) {
            Glide.with(context).load(uri).into(imageView)
        }
    }

    private fun setVideoUri(uri: String?) {
        if (isValidContextForGlide(context)) {
            Glide.with(context).asBitmap().load(uri).into(imageView)
        }
    }

    private fun isValidContextForGlide(context: Context?): Boolean {
        if (context == null) return false
        if (context is Activity) {
            // Glide refuses to start a load for a destroyed Activity, so such contexts are
            // rejected here.
            return !(context.isDestroyed || context.isFinishing)
        }
        return true
    }

    private fun ensureOverlayPlayIconAttached() {
        if (overlayView == null) {
            overlayView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageResource(R.drawable.ic_dark_play_normal)
            }
            // Converts 40 dp to pixels; for example, a density of 2.0 gives 80 px.
            val size = (40 * resources.displayMetrics.density).toInt()
            val lp = LayoutParams(size, size, Gravity.CENTER)
            super.addView(overlayView, lp)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val lp = imageView.layoutParams
        if (lp != null) {
            // For example, an EXACTLY width makes the image MATCH_PARENT, while AT_MOST or
            // UNSPECIFIED wraps it. The params are changed before super.onMeasure so the child is
            // measured with them.
            lp.width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                LayoutParams.MATCH_PARENT
            } else {
                LayoutParams.WRAP_CONTENT
            }
            lp.height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                LayoutParams.MATCH_PARENT
            } else {
                LayoutParams.WRAP_CONTENT
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

}
