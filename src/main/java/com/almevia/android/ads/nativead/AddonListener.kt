package com.almevia.android.ads.nativead

/**
 * Hears the user closing the addon shown in a NativeAdView.
 */
interface AddonListener {
    fun onAddonDismiss()
}
