/*
 * Inflates the display-card addon layout into the given container and loads the addon image into
 * it with Glide. A click on the close view calls onClose.
 */
package com.almevia.android.ads.internal.rendering.addon

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.domain.DisplayCardAddon

internal class DisplayCardAddonViewHolder(
    container: ViewGroup,
    private var onClose: (() -> Unit)? = null
) {

    private val context = container.context
    private val imageView: ImageView?
    private val closeView: View?

    init {
        val view =
            LayoutInflater.from(context).inflate(R.layout._nova_addon_display_card, container)
        imageView = view.findViewById(R.id.addon_image)
        closeView = view.findViewById(R.id.addon_close)
        // If the layout has no close view, no click listener is set and onClose is never called.
        closeView?.setOnClickListener {
            onClose?.invoke()
        }
    }

    fun setAddon(addon: DisplayCardAddon) {
        setImageUri(addon.imageUrl)
    }

    private fun setImageUri(uri: String?) {
        // The image load is skipped for an Activity that is destroyed or finishing, because Glide
        // refuses to start loads for a destroyed Activity.
        if (imageView != null && isValidContextForGlide(context)) {
            Glide.with(context).load(uri).into(imageView)
        }
    }

    private fun isValidContextForGlide(context: Context?): Boolean {
        if (context == null)
            return false
        if (context is Activity) {
            return !(context.isDestroyed || context.isFinishing)
        }
        // Any context that is not an Activity is accepted without a further check.
        return true
    }
}
