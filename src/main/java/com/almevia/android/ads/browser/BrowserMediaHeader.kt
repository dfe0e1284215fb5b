/*
 * Carries a video native ad from an Intent into a browser screen and binds it to the media header
 * view there. putAdToIntent stores the ad in AdBank and puts only the returned key in the intent.
 * obtain reads the key back and wraps the ad it finds, and attach then sets up the renderer in the
 * container and hands it that ad.
 */
package com.almevia.android.ads.browser

import android.content.Intent
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.rendering.MediaViewVideoRenderer2
import com.almevia.android.ads.internal.util.AdBank
import com.almevia.android.ads.nativead.NativeAd

class BrowserMediaHeader(val ad: NativeAdImpl) {

    fun attach(container: ViewGroup?) {
        container?.apply {
            // Nothing happens when the container is null or has no view with this id.
            findViewById<MediaViewVideoRenderer2>(R.id.media_header)?.let { videoRenderer2 ->
                ad.creative.video?.let { video ->
                    if (video.isVertical) {
                        (videoRenderer2.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                            // Vertical videos get a 1:1 ratio, so the renderer is laid out square
                            // instead of following the video's tall shape.
                            this.dimensionRatio = "h,1:1"
                        }
                    }
                }
                // The session's playback state is adjusted before binding: a negative position
                // becomes 0 and playback is set to start when ready.
                ad.adSession.adPlaybackState.apply {
                    if (position < 0) {
                        position = 0L
                    }
                    if (!playWhenReady) {
                        playWhenReady = true
                    }
                }
                videoRenderer2.setNativeAd(ad, null)
            }
        }
    }

    companion object {
        private const val EXTRA_MEDIA_HEADER_AD_KEY = "media_header_ad_key"

        fun putAdToIntent(ad: NativeAdImpl, intent: Intent) {
            intent.apply {
                // Only video ads with a video creative get a key; for other ads the intent is left
                // unchanged and obtain later returns null.
                if ((ad.creativeType == NativeAd.CreativeType.VIDEO) && ad.creative.video != null) {
                    val adKey = AdBank.put(ad)
                    putExtra(EXTRA_MEDIA_HEADER_AD_KEY, adKey)
                }
            }
        }

        fun getAdFromIntent(intent: Intent): NativeAdImpl? =
            intent.getStringExtra(EXTRA_MEDIA_HEADER_AD_KEY)?.let { adKey ->
                AdBank.get(adKey) as? NativeAdImpl
            }

        fun obtain(intent: Intent): BrowserMediaHeader? =
            getAdFromIntent(intent)?.let { BrowserMediaHeader(it) }
    }
}
