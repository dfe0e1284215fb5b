/*
 * Shows a native ad as a full-screen interstitial. onCreate builds a NativeAdImpl from the wrapped
 * ad's session, picks a layout from its media layout type, and stores the views it finds in
 * fields. It then wires volume, skip, blank-click, dismiss and feedback behavior around render,
 * which binds the ad's content. The skip holder starts on each resume and stops on each pause, and
 * the native ad is detached from its root view on destroy.
 */
package com.almevia.android.ads.internal.rendering.fullscreen

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.AdFeatures
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.nativead.MediaView
import com.almevia.android.ads.nativead.NativeAd
import com.almevia.android.ads.nativead.NativeAdListener
import com.almevia.android.ads.nativead.NativeAdView

class NativeInterstitialDelegate(activity: AdActivity, private val ad: BaseAdImpl)
    : BaseInterstitialDelegate(activity, ad) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val nativeAd = NativeAdImpl(ad.adSession).apply {
            // Only impression and click are overridden here, and each is passed on to the wrapped
            // ad's listener when one is set.
            adListener = object : NativeAdListener {
                override fun onAdImpressed() {
                    this@NativeInterstitialDelegate.ad.adListener?.onAdImpressed()
                }
                override fun onAdClicked() {
                    this@NativeInterstitialDelegate.ad.adListener?.onAdClicked()
                }
            }
            setExtras(this@NativeInterstitialDelegate.ad.extras)
            isInterstitial = true
        }
        // Only the two horizontal layouts call setupWindow first, which turns on edge-to-edge
        // drawing with transparent bars. Any type not listed falls through to the plain horizontal
        // layout.
        setContentView(when (nativeAd.mediaLayoutType) {
            NativeAd.MediaLayoutType.VERTICAL -> R.layout._nova_instl_native_v
            NativeAd.MediaLayoutType.VERTICAL_CANCEL_TOP_RIGHT -> R.layout._nova_instl_native_v_x
            NativeAd.MediaLayoutType.HORIZONTAL_CANCEL_TOP_RIGHT -> {
                setupWindow()
                R.layout._nova_instl_native_h_x
            }
            NativeAd.MediaLayoutType.VERTICAL_NO_TEXT -> R.layout._nova_instl_native_v_x_no_text
            else -> {
                setupWindow()
                R.layout._nova_instl_native_h
            }
        })

        // Any lookup returns null when the chosen layout lacks that id, so every field below is
        // used with safe calls.
        adView = findViewById(R.id.ad_root)
        adIconView = findViewById(R.id.ad_icon)
        advertiserView = findViewById(R.id.advertiser)
        adMediaView = findViewById(R.id.ad_media)
        adHeadlineView = findViewById(R.id.ad_headline)
        adBodyView = findViewById(R.id.ad_body)
        adCallToActionView = findViewById(R.id.ad_call_to_action)
        adDismissView = findViewById(R.id.ad_dismiss)
        adFeedbackView = findViewById(R.id.ad_feedback)
        adVolumeOnView = findViewById(R.id.ad_volume_on)
        adVolumeOffView = findViewById(R.id.ad_volume_off)
        adTagView = findViewById(R.id.ad_sponsored)

        // The overlay button clicks the media view's own volume-on control and then shows the
        // volume-off button in its place; the volume-off handler mirrors this.
        adVolumeOnView?.setOnClickListener {
            adMediaView?.findViewById<View>(R.id.player_controller_volume_on)?.run {
                performClick()
                setVolumeOnOff(false)
            }
        }

        adVolumeOffView?.setOnClickListener {
            adMediaView?.findViewById<View>(R.id.player_controller_volume_off)?.run {
                performClick()
                setVolumeOnOff(true)
            }
        }

        adMediaView?.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
        // Vertical layouts hide the player controller, and the overlay buttons start from the
        // creative's mute setting. A muted video passes false, which hides volume-on and shows
        // volume-off. Nothing is set when the creative has no video.
        if (nativeAd.mediaLayoutType == NativeAd.MediaLayoutType.VERTICAL
            || nativeAd.mediaLayoutType == NativeAd.MediaLayoutType.VERTICAL_CANCEL_TOP_RIGHT
            || nativeAd.mediaLayoutType == NativeAd.MediaLayoutType.VERTICAL_NO_TEXT
        ) {
            adMediaView?.setUseController(false)
            ad.adSession.ad.creative.video?.apply {
                setVolumeOnOff(!isMutePlay)
            }
        }
        // For these three layouts, the dismiss view gets a SkipViewHolder driven by the creative's
        // skipAfter, and taps on blank parts of the ad root are reported as clicks with the
        // "blank" source.
        if (nativeAd.mediaLayoutType == NativeAd.MediaLayoutType.HORIZONTAL_CANCEL_TOP_RIGHT
            || nativeAd.mediaLayoutType == NativeAd.MediaLayoutType.VERTICAL_CANCEL_TOP_RIGHT
            || nativeAd.mediaLayoutType == NativeAd.MediaLayoutType.VERTICAL_NO_TEXT
        ) {
            adSkipViewHolder = adDismissView?.let {
                SkipViewHolder(it, this@NativeInterstitialDelegate.ad.adSession.ad.creative.skipAfter)
            }
            adView?.setOnClickListener {
                this@NativeInterstitialDelegate.ad.onAdClicked(it, "blank")
            }
        }

        if (nativeAd.mediaLayoutType == NativeAd.MediaLayoutType.VERTICAL_NO_TEXT) {
            // Fade the call-to-action button from white to blue after a short delay
            adCallToActionView?.apply {
                val fromColorBg = Color.WHITE
                val toColorBg = resources.getColor(R.color._color_blue_500, null)
                val fromColorFg = resources.getColor(R.color._color_black_opacity_8, null)
                val toColorFg = Color.WHITE
                // The start colors are applied immediately so the button does not keep its layout
                // colors during the delay. The background is tinted only if it is a
                // GradientDrawable.
                setTextColor(fromColorFg)
                (background as? GradientDrawable)?.setColor(fromColorBg)
                // The fade waits 2000 ms and runs for 300 ms. At fraction 0.5, each color is the
                // per-channel midpoint between its start and end values.
                ValueAnimator.ofFloat(0f, 1f).apply {
                    startDelay = 2000L
                    duration = 300L
                    val colorEvaluator = ArgbEvaluator()
                    addUpdateListener {
                        val fraction = (it.animatedValue as Float)
                        val colorBg = colorEvaluator.evaluate(fraction, fromColorBg, toColorBg) as Int
                        val colorFg = colorEvaluator.evaluate(fraction, fromColorFg, toColorFg) as Int
                        (background as? GradientDrawable)?.setColor(colorBg)
                        setTextColor(colorFg)
                    }
                    start()
                }
            }
        }

        render(nativeAd)

        // This uses the default reason "cancel", while a back press in the base class passes
        // "go_back".
        adDismissView?.setOnClickListener {
            dismiss()
        }
        val onAdFeedbackListener = AdFeatures.getOnAdFeedbackListener(ad)
        // The feedback view is shown only when AdFeatures returns a listener for this ad. With
        // none, it is hidden and its click listener is set to null.
        adFeedbackView?.visibility = if (onAdFeedbackListener != null) VISIBLE else GONE
        adFeedbackView?.setOnClickListener(onAdFeedbackListener)
    }

    /**
     * true shows volume-on and hides volume-off, and false does the reverse, so when both views
     * exist exactly one is visible.
     */
    private fun setVolumeOnOff(isOn: Boolean) {
        adVolumeOnView?.visibility = if (isOn) VISIBLE else GONE
        adVolumeOffView?.visibility = if (isOn) GONE else VISIBLE
    }

    private var adView: NativeAdView? = null
    private var adIconView: ImageView? = null
    private var advertiserView: TextView? = null
    private var adMediaView: MediaView? = null
    private var adHeadlineView: TextView? = null
    private var adBodyView: TextView? = null
    private var adCallToActionView: TextView? = null
    private var adDismissView: View? = null
    private var adFeedbackView: View? = null
    private var adVolumeOnView: View? = null
    private var adVolumeOffView: View? = null
    private var adSkipViewHolder: SkipViewHolder? = null
    private var adTagView: TextView? = null

    /**
     * The parameter shadows the class field: here ad is the NativeAdImpl being shown, not the
     * wrapped BaseAdImpl.
     */
    private fun render(ad: NativeAdImpl) {
        adIconView?.apply {
            val icon = ad.icon
            val iconUri = icon?.uri
            // The icon view is hidden when there is no icon uri, but Glide loads into it either
            // way. The request uses the application context rather than the activity.
            visibility = if (iconUri.isNullOrEmpty()) GONE else VISIBLE
            Glide.with(context.applicationContext)
                .load(iconUri)
                .circleCrop()
                .into(this)
        }
        advertiserView?.text = ad.advertiser
        adHeadlineView?.text = ad.headline
        adBodyView?.text = ad.body
        adCallToActionView?.text = ad.callToAction
        // Every asset view is assigned to the root before setNativeAd is called with the ad.
        adView?.apply {
            advertiserView = this@NativeInterstitialDelegate.advertiserView
            iconView = adIconView
            headlineView = adHeadlineView
            bodyView = adBodyView
            mediaView = adMediaView
            callToActionView = adCallToActionView
            adTagView = this@NativeInterstitialDelegate.adTagView
            setNativeAd(ad)
        }
    }

    override fun onResume() {
        super.onResume()
        // The holder is null unless the layout created one, so for other layouts resume and pause
        // add nothing here.
        adSkipViewHolder?.start()
    }

    override fun onPause() {
        super.onPause()
        adSkipViewHolder?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.setNativeAd(null)
    }
}
