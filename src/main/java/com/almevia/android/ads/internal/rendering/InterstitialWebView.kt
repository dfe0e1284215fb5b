/*
 * WebView for interstitial ads that configures itself through WebViews.setupAdWebView and creates
 * an MraidController whose MraidCallback forwards events to the public lambda properties. The
 * callback closures read those properties only when an event fires, so callers may assign the
 * lambdas after construction. Both close and unload events end up in onAdClose.
 */
package com.almevia.android.ads.internal.rendering

import android.content.Context
import android.util.AttributeSet
import com.almevia.android.ads.internal.rendering.mraid.MraidCallback
import com.almevia.android.ads.internal.rendering.mraid.MraidController
import com.almevia.android.ads.internal.rendering.mraid.data.PlacementType
import com.almevia.android.ads.internal.util.WebViews

class InterstitialWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle,
) : BaseWebView(context, attrs, defStyleAttr) {

    var onAdFatalError: ((String) -> Unit)? = null
    var onAdClickThrough: ((String) -> Unit)? = null
    var onAdClose: (() -> Unit)? = null
    var onPageLoaded: (() -> Unit)? = null

    private var mraidController: MraidController? = null

    init {
        WebViews.setupAdWebView(this)
        initMraid()
    }

    private fun initMraid() {
        if (mraidController == null) {
            MraidCallback().apply {
                // A null URL is passed on as an empty string.
                onOpen = { url -> onAdClickThrough?.invoke(url ?: "") }
                onClose = { onAdClose?.invoke() }
                onUnload = { onAdClose?.invoke() }
                onFatalError = { message -> onAdFatalError?.invoke(message) }
                onReady = { onPageLoaded?.invoke() }
            }.also { callback ->
                mraidController = MraidController(this, PlacementType.INTERSTITIAL, callback)
            }
        }
    }

    override fun destroy() {
        // The page is blanked before destruction. The controller is destroyed and cleared
        // afterwards, so a second destroy call skips it.
        loadUrl("about:blank")
        super.destroy()
        mraidController?.destroy()
        mraidController = null
    }
}
