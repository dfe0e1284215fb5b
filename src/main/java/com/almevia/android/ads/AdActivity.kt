/*
 * Hosts a full-screen ad: it looks up the ad named by the intent's ad key in AdBank, picks a
 * rendering delegate from the ad's type and creative, sets the screen orientation, then forwards
 * each lifecycle callback to that delegate. If no delegate fits, the forwarded calls do nothing
 * and the activity finishes itself.
 */
package com.almevia.android.ads

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.almevia.android.ads.internal.AppOpenAdImpl
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.InterstitialAdImpl
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.rendering.fullscreen.ActivityDelegate
import com.almevia.android.ads.internal.rendering.fullscreen.NativeInterstitialDelegate
import com.almevia.android.ads.internal.rendering.fullscreen.PlayableBrowserDelegate
import com.almevia.android.ads.internal.rendering.fullscreen.PlayableInterstitialDelegate
import com.almevia.android.ads.internal.rendering.fullscreen.PlayableInterstitialV2Delegate
import com.almevia.android.ads.internal.rendering.fullscreen.html.HtmlInterstitialDelegate
import com.almevia.android.ads.internal.util.AdBank
import com.almevia.android.ads.internal.util.PlayableUtils

class AdActivity : AppCompatActivity() {
    private var delegate: ActivityDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title bar is removed before super.onCreate so the window feature is set before any
        // content view is installed.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        val adKey = intent.getStringExtra(EXTRA_AD_KEY)
        // A missing extra or a key with no stored ad both give null, which falls to the else
        // branch below.
        val ad = adKey?.let { AdBank.get(it) }

        delegate = when (ad) {
            is NativeAdImpl -> if (PlayableUtils.isPlayableAd(ad)) PlayableBrowserDelegate(this, ad) else NativeInterstitialDelegate(this, ad)
            is AppOpenAdImpl, is InterstitialAdImpl -> {
                val adImpl = ad as BaseAdImpl
                // Playable ads split by creative type: "PLAYABLE_VIDEO" gets the V2 delegate and
                // any other playable type the first one; non-playable "HTML" creatives get the
                // HTML delegate, and everything else uses native rendering.
                if (PlayableUtils.isPlayableAd(adImpl)) {
                    if (adImpl.adSession.ad.creative.type == "PLAYABLE_VIDEO") {
                        PlayableInterstitialV2Delegate(this, adImpl)
                    } else {
                        PlayableInterstitialDelegate(this, adImpl)
                    }
                } else if (adImpl.adSession.ad.creative.type == "HTML") {
                    HtmlInterstitialDelegate(this, adImpl)
                } else {
                    NativeInterstitialDelegate(this, adImpl)
                }
            }
            else -> null
        }

        // Only HTML ads keep the current orientation, locked to its sensor variant; for example, a
        // device held in landscape gets SENSOR_LANDSCAPE, which still allows both landscape
        // directions. All other delegates and the no-ad case are pinned to portrait.
        requestedOrientation = if (delegate is HtmlInterstitialDelegate) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        delegate?.onCreate(savedInstanceState)
        // Without a delegate there is nothing to show, so the activity closes right away.
        if (delegate == null) {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        delegate?.onStart()
    }

    override fun onResume() {
        super.onResume()
        delegate?.onResume()
    }

    override fun onPause() {
        super.onPause()
        delegate?.onPause()
    }

    override fun onStop() {
        super.onStop()
        delegate?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate?.onDestroy()
    }

    companion object {
        const val EXTRA_AD_KEY = "ad_key"
    }
}
