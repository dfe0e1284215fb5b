/*
 * Shows an ImageView filled from a URL through Glide, or hides it when there is no URL.
 */
package com.almevia.android.ads.internal.rendering.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide

object ImageUtils {

    fun ImageView.loadUrlOrGone(url: String?) {
        if (url.isNullOrEmpty()) {
            visibility = View.GONE
            // Clearing the drawable means a hidden view keeps no earlier image.
            setImageDrawable(null)
            return
        }
        visibility = View.VISIBLE
        
        // For a finishing or destroyed Activity, the view stays visible and no load starts.
        if (!isValidContextForGlide(context)) return
        
        Glide.with(context)
            .load(url)
            .into(this)
    }

    private fun isValidContextForGlide(context: Context?): Boolean {
        return when {
            context == null -> false
            context is Activity -> {
                !context.isDestroyed && !context.isFinishing
            }
            else -> true
        }
    }
}
