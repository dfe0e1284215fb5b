/*
 * Native ad callbacks, limited to the impression and click events of AdListener.
 */
package com.almevia.android.ads.nativead

import com.almevia.android.ads.internal.AdListener

interface NativeAdListener : AdListener {
    override fun onAdImpressed()
    override fun onAdClicked()
}
