/*
 * Shows a full-screen interstitial in two stages: first a native-ad screen with media, icon,
 * advertiser and volume controls, then a playable web page that slides in over it. One native ad
 * is built on the outer ad's session and passed to both view holders. Part 1 is rendered in
 * onCreate. A tap on its dismiss view, or the end of the first video loop, calls switchToPart2,
 * which animates the swap, renders part 2 and reports a tap-to-try event. Part 2's web view
 * follows the activity's resume, pause and destroy.
 */
package com.almevia.android.ads.internal.rendering.fullscreen

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.AdFeatures
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.domain.PlayableActionBarFormat
import com.almevia.android.ads.internal.domain.TrackingEvent
import com.almevia.android.ads.internal.rendering.AdWebView
import com.almevia.android.ads.internal.util.AdViewHelper
import com.almevia.android.ads.nativead.MediaListener
import com.almevia.android.ads.nativead.MediaView
import com.almevia.android.ads.nativead.NativeAd
import com.almevia.android.ads.nativead.NativeAdListener

internal class PlayableInterstitialV2Delegate(activity: AdActivity, private val ad: BaseAdImpl) :
    BaseInterstitialDelegate(activity, ad) {

    /**
     * Wraps the same ad session as the outer ad and forwards impression and click callbacks to the
     * outer ad's listener, so both stages report through one listener.
     */
    private val nativeAd = NativeAdImpl(ad.adSession).apply {
        setAdListener(object : NativeAdListener {
            override fun onAdImpressed() {
                ad.adListener?.onAdImpressed()
            }

            override fun onAdClicked() {
                ad.adListener?.onAdClicked()
            }
        })
        setExtras(ad.extras)
    }

    /**
     * Both holders stay null until onCreate, so the lifecycle methods below use safe calls and do
     * nothing before then.
     */
    private var adPart1ViewHolder: Part1ViewHolder? = null
    private var adPart2ViewHolder: Part2ViewHolder? = null

    private var adViewHelper: AdViewHelper? = null

    @RequiresApi(Build.VERSION_CODES.Q)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindow()
        setContentView(R.layout._nova_instl_playable_ads_2)

        // Part 1's dismiss callback is switchToPart2, so its dismiss view advances to the playable
        // instead of closing; the !! throws if the layout lacks either container id.
        adPart1ViewHolder = Part1ViewHolder(findViewById(R.id.ad_part_1)!!, ::switchToPart2)
        // Part 2 starts GONE, and switchToPart2 uses its visibility as the already-switched flag.
        adPart2ViewHolder =
            Part2ViewHolder(findViewById(R.id.ad_part_2)!!, ::onAdDismiss).apply { view.visibility = View.GONE }

        // Only part 1 renders here; part 2 renders inside switchToPart2, so the playable URL is
        // loaded only after the switch.
        adPart1ViewHolder?.render(nativeAd)

        adPart1ViewHolder?.adIconView?.run {
            setOnClickListener { ad.onAdClicked(this, "icon") }
        }
        adPart1ViewHolder?.advertiserView?.run {
            setOnClickListener { ad.onAdClicked(this, "advertiser") }
        }

        (adPart1ViewHolder?.view?.parent as? View)?.let {
            // No helper is created when part 1's view has no View parent, and then onDestroy has
            // nothing to unregister.
            adViewHelper = AdViewHelper(it).apply {
                register(nativeAd)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun setupWindow() {
        // Lets content draw behind the system bars, and sets the status bar transparent with
        // light-background styling turned off.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat
            .getInsetsController(window, window.decorView)
            ?.isAppearanceLightStatusBars = false
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Requires M because getColor(int) on the activity and Part2ViewHolder.render need it.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun switchToPart2(reason: String) {
        val part1View = adPart1ViewHolder?.view ?: return
        val part2View = adPart2ViewHolder?.view ?: return
        // A second tap, or the first loop ending after a tap, finds part 2 already shown.
        if (part2View.isVisible) return

        // With a width of 1080 px, part 1 moves from 0 to -1080 while part 2 moves from +1080 to
        // 0, both over 300 ms, so the two screens slide together; part 1 is hidden when its
        // animation ends.
        val width = part1View.width.toFloat()
        part1View.animate()
            .translationX(-width)
            .setDuration(300)
            .withEndAction { part1View.visibility = View.GONE }
            .start()
        // The offset is set before part 2 becomes visible, so it never shows for a frame at
        // position 0.
        part2View.translationX = width
        part2View.visibility = View.VISIBLE
        part2View.animate()
            .translationX(0f)
            .setDuration(300)
            .start()
        // The status bar takes the same gray that part 2 uses for its bottom action bar.
        window.statusBarColor = activity.getColor(R.color._color_gray_900)

        adPart2ViewHolder?.render(nativeAd)
        // The reason is "click" from part 1's dismiss view or "auto" from the end of the first
        // video loop.
        nativeAd.adSession.onAdEvent(
            TrackingEvent.EVENT_TYPE_PLAYABLE_TAP_TO_TRY,
            reason = reason,
            extras = this@PlayableInterstitialV2Delegate.ad.extras
        )
    }

    override fun onResume() {
        super.onResume()
        // Keeps the playable web view's timers and media in step with the activity's lifecycle.
        adPart2ViewHolder?.adWebView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        adPart2ViewHolder?.adWebView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        adViewHelper?.unregister()
        // Loads a blank page before destroy so the playable's content stops first.
        adPart2ViewHolder?.adWebView?.loadUrl("about:blank")
        adPart2ViewHolder?.adWebView?.destroy()
    }

    private fun onAdDismiss() {
        dismiss()
    }

    /**
     * Every child view is optional; any id missing from the layout leaves that feature unset.
     */
    private class Part1ViewHolder(val view: View, private val onDismissClicked: (String) -> Unit) {
        val adMediaView: MediaView? = view.findViewById(R.id.ad_media)
        val adIconView: ImageView? = view.findViewById(R.id.ad_icon)
        val advertiserView: TextView? = view.findViewById(R.id.advertiser)
        val adDismissView: View? = view.findViewById(R.id.ad_dismiss)
        val adFeedbackView: View? = view.findViewById(R.id.ad_feedback)
        val adVolumeOnView: View? = view.findViewById(R.id.ad_volume_on)
        val adVolumeOffView: View? = view.findViewById(R.id.ad_volume_off)

        init {
            adDismissView?.let {
                it.setOnClickListener { onDismissClicked("click") }
            }
            // The media view's own controller is turned off below, so these views forward taps to
            // the controller's hidden volume buttons. They swap which indicator is visible only
            // when that button is found.
            adVolumeOnView?.let {
                it.setOnClickListener {
                    adMediaView
                        ?.findViewById<View>(R.id.player_controller_volume_on)
                        ?.let {
                            it.performClick()
                            setVolumeOnOff(false)
                        }
                }
            }
            adVolumeOffView?.let {
                it.setOnClickListener {
                    adMediaView
                        ?.findViewById<View>(R.id.player_controller_volume_off)
                        ?.let {
                            it.performClick()
                            setVolumeOnOff(true)
                        }
                }
            }

            adMediaView?.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            adMediaView?.setUseController(false)
            adFeedbackView?.visibility = View.GONE
        }

        fun render(ad: NativeAdImpl) {
            if (ad.creativeType == NativeAd.CreativeType.VIDEO) {
                // The loop listener is set only for video creatives, so other creatives advance
                // only when the dismiss view is tapped.
                ad.mediaListener = object : MediaListener {
                    private var duration: Long = 0
                    private var loopCount = 0

                    override fun onDurationUpdate(duration: Long) {
                        this.duration = duration
                    }

                    // Moves on to the playable once the video has finished its first loop
                    override fun onProgressUpdate(position: Long, bufferedPosition: Long) {
                        // Fires only when position exactly equals a known duration, and the
                        // post-increment lets only the first match through. With a 15000 ms video,
                        // the first report of 15000 advances with "auto", and later loops only
                        // raise the count.
                        if (duration > 0 && position == duration && loopCount++ == 0) {
                            onDismissClicked("auto")
                        }
                    }
                }
            }

            // The starting indicator follows the creative's mute flag: a mute-play video shows the
            // volume-off view.
            ad.adSession.ad.creative.video?.let { video ->
                setVolumeOnOff(!video.isMutePlay)
            }

            adIconView?.let {
                val iconUri = ad.icon?.uri
                // The icon is hidden when its URI is null or empty, but Glide is still asked to
                // load it.
                it.isVisible = iconUri?.isNotEmpty() ?: false
                Glide.with(it.context.applicationContext)
                    .load(iconUri)
                    .circleCrop()
                    .into(it)
            }
            advertiserView?.let {
                it.text = ad.advertiser
            }

            adMediaView?.setNativeAd(ad)
            // Hides the playable prompt inside the media view.
            adMediaView
                ?.findViewById<View>(R.id.nova_playable_prompt)
                ?.visibility = View.GONE

            adMediaView?.setOnClickListener { ad.onAdClicked(view, "media") }

            val onAdFeedbackListener = AdFeatures.getOnAdFeedbackListener(ad)
            // The feedback view shows only when a feedback listener exists for this ad.
            adFeedbackView?.isVisible = onAdFeedbackListener != null
            adFeedbackView?.setOnClickListener(onAdFeedbackListener)
        }

        private fun setVolumeOnOff(isOn: Boolean) {
            adVolumeOnView?.isVisible = isOn
            adVolumeOffView?.isVisible = !isOn
        }
    }

    @Suppress("DEPRECATION")
    private class Part2ViewHolder(val view: View, private val onDismissClicked: () -> Unit) {
        val adWebView: AdWebView? = view.findViewById(R.id.ad_playable)
        val adActionBar: View? = view.findViewById(R.id.ad_action_bar)
        val adDismissView: View? = view.findViewById(R.id.ad_dismiss)

        init {
            // Audio or video inside the playable waits for a user gesture instead of autoplaying.
            adWebView?.settings?.mediaPlaybackRequiresUserGesture = true
            adDismissView?.let {
                it.setOnClickListener { onDismissClicked() }
            }
        }

        @RequiresApi(Build.VERSION_CODES.M)
        fun render(ad: NativeAdImpl) {
            // Click-throughs and close requests from the playable page go to the ad's click
            // tracking and the dismiss callback.
            adWebView?.onAdClickThrough = {
                ad.onAdClicked(view, "playable")
            }
            adWebView?.onAdClose = onDismissClicked
            // MRAID is enabled before the URL loads; with no playable URL the web view stays
            // empty.
            adWebView?.enableMraid(true)
            ad.creative.playable?.url?.let {
                adWebView?.loadUrl(it)
            }

            // The action bar is styled and filled only for the BOTTOM format; in any other format
            // it keeps its layout defaults.
            if (ad.creative.playable?.actionBarFormat == PlayableActionBarFormat.BOTTOM) {
                adActionBar?.let { actionBarView ->
                    actionBarView.setBackgroundColor(actionBarView.context.getColor(R.color._color_gray_900))
                    val actionBarViewHolder = PlayableActionBarViewHolder(actionBarView)

                    actionBarViewHolder.titleView?.run {
                        setTextColor(actionBarView.context.getColor(R.color._color_white))
                    }
                    actionBarViewHolder.subtitleView?.run {
                        setTextColor(actionBarView.context.getColor(R.color._color_white_opacity_6))
                    }

                    actionBarViewHolder.render(ad)
                }
            }
        }
    }
}
