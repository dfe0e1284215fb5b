/*
 * Fills the container with the view for the session's creative addon. Only a display-card addon is
 * handled, and any other addon leaves the container untouched.
 */
package com.almevia.android.ads.internal.rendering.addon

import android.widget.FrameLayout
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.domain.DisplayCardAddon

internal class AddonViewHelper(private val container: FrameLayout) {

    fun setAddon(ad: AdSession, onClose: () -> Unit) {
        when (val addon = ad.ad.creative.addon) {
            is DisplayCardAddon -> DisplayCardAddonViewHolder(container, onClose).setAddon(addon)
        }
    }
}
