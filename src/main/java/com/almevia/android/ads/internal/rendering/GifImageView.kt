/*
 * Image view that sends drawable resources through Glide as GIFs, both from the XML src attribute
 * and from setImageResource, and starts or stops the resulting GifDrawable as the view attaches to
 * or leaves a window. Glide loads into this view asynchronously, so at attach time the drawable
 * may still be null or not a GIF. The start and stop helpers act only on a GifDrawable, and only
 * when the view's context is not an Activity.
 */
package com.almevia.android.ads.internal.rendering

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable

internal class GifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        if (attrs != null) {
            // Only android:src is requested, so index 0 is its resource id, and 0 means no src was
            // set.
            val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.src))
            val resourceId = a.getResourceId(0, 0)
            a.recycle()
            if (resourceId != 0) {
                loadResourceWithGlide(resourceId)
            }
        }
    }

    override fun setImageResource(resId: Int) {
        if (resId != 0) {
            loadResourceWithGlide(resId)
        } else {
            // A zero id goes to the superclass, which clears the image; it is never handed to
            // Glide.
            super.setImageResource(resId)
        }
    }

    private fun loadResourceWithGlide(resId: Int) {
        Glide.with(this)
            .asGif()
            .load(resId)
            .into(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        drawable?.let { start(it) }
    }

    override fun onDetachedFromWindow() {
        // The animation is stopped before the superclass detaches.
        drawable?.let { stop(it) }
        super.onDetachedFromWindow()
    }

    private fun start(drawable: Drawable) {
        if (drawable is GifDrawable) {
            if (!drawable.isRunning && !(context is Activity)) {
                drawable.start()
            }
        }
    }

    private fun stop(drawable: Drawable) {
        if (drawable is GifDrawable) {
            if (drawable.isRunning && !(context is Activity)) {
                drawable.stop()
            }
        }
    }
}
