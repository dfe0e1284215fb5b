/*
 * Decides when an ad's playable creative is opened full screen in AdActivity, and manages the "tap
 * to try" prompt overlay inside an ad container. Both show paths first check the ad's creative
 * type and playable config. They then record a tap-to-try tracking event before starting the
 * activity. That recorded event time is what later stops showPlayableOnVideoComplete from opening
 * the playable a second time. Each show path returns true only when it actually launched the
 * activity.
 */
package com.almevia.android.ads.internal.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.NativeAdImpl
import com.almevia.android.ads.internal.domain.PlayableClickAreaMode
import com.almevia.android.ads.internal.domain.PlayableTapToTryFormat
import com.almevia.android.ads.internal.domain.TrackingEvent

internal object PlayableUtils {

    fun isPlayableAd(ad: BaseAdImpl): Boolean {
        val creative = ad.adSession.ad.creative

        return (
                creative.type == "PLAYABLE_IMAGE" ||
                        creative.type == "PLAYABLE_VIDEO"
                ) && creative.playable != null
    }

    /**
     * The guards run in order, and each rejection returns false without side effects. The guards
     * reject a non-playable ad, a non-native ad, a context that is already an AdActivity, an ad
     * flagged with the two-parts extra, and a click area the playable's mode does not accept.
     */
    fun showPlayableOnAdClicked(
        context: Context,
        ad: BaseAdImpl,
        clickAreaName: String?,
    ): Boolean {
        if (!isPlayableAd(ad)) return false

        if (ad !is NativeAdImpl) return false

        if (context is AdActivity) return false

        if (ad.extras["_playable_2_parts"] == true) return false

        val playable = ad.adSession.ad.creative.playable

        if (!isAcceptedClickArea(playable?.clickAreaMode, clickAreaName)) return false

        showPlayable(context, ad, "click")

        return true
    }

    fun showPlayableOnVideoComplete(context: Context, ad: BaseAdImpl): Boolean {
        if (!isPlayableAd(ad)) return false

        // A repeat count above zero means playback has already looped, so the playable is not
        // opened automatically.
        if (ad.adSession.adPlaybackState.repeatCount > 0) return false

        // Prevent auto play when the playable has already been shown before.
        if (ad.adSession.adEventTime(TrackingEvent.EVENT_TYPE_PLAYABLE_TAP_TO_TRY) > 0) return false

        showPlayable(context, ad, "auto")

        return true
    }

    fun updatePrompt(container: ViewGroup, ad: BaseAdImpl?) {
        (container.findViewById<View?>(R.id.nova_playable_prompt)?.parent as? ViewGroup)?.also {
            it.removeView(container.findViewById(R.id.nova_playable_prompt))
        }

        if (ad == null || !isPlayableAd(ad)) return

        val layout = when (ad.adSession.ad.creative.playable?.tapToTryFormat) {
            PlayableTapToTryFormat.GAMEPAD -> R.layout._nova_playable_prompt_gamepad
            PlayableTapToTryFormat.GAMEPAD_WITH_TEXT -> R.layout._nova_playable_prompt_3
            else -> R.layout._nova_playable_prompt_2
        }

        // Inflating with the container but without attaching gives the prompt the container's
        // layout params. It is then added explicitly.
        val prompt = LayoutInflater.from(container.context).inflate(layout, container, false)
        container.addView(prompt)

        if (layout == R.layout._nova_playable_prompt_2) {
            prompt.adjustGravityBasedOnParentAspect()
        }
    }

    private fun isAcceptedClickArea(mode: PlayableClickAreaMode?, clickArea: String?): Boolean {
        // With MEDIA only the "media" area is accepted. With ALL every area is accepted, including
        // a null name, except "playable". A null or other mode accepts nothing.
        return when (mode) {
            PlayableClickAreaMode.MEDIA -> clickArea == "media"
            PlayableClickAreaMode.ALL -> clickArea != "playable"
            else -> false
        }
    }

    private fun showPlayable(context: Context, ad: BaseAdImpl, reason: String) {
        if (!isPlayableAd(ad)) return

        ad.adSession.onAdEvent(
            TrackingEvent.EVENT_TYPE_PLAYABLE_TAP_TO_TRY,
            reason = reason,
            extras = ad.extras,
        )

        val intent = Intent(context, AdActivity::class.java)

        // The ad itself is handed over through AdBank, and only the value that AdBank.put returns
        // travels in the intent.
        intent.putExtra(AdActivity.EXTRA_AD_KEY, AdBank.put(ad))

        if (context !is Activity) {
            // Android requires a new task when an activity is started from a context that is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(intent)
    }

    /**
     * Only applies when the view sits directly in a FrameLayout. After each layout the gravity is
     * recomputed from the parent's shape. For example, a 1080×1920 parent gives CENTER, and a
     * 1920×1080 parent gives BOTTOM|END.
     */
    private fun View.adjustGravityBasedOnParentAspect() {
        val parent = parent as? FrameLayout ?: return

        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                val lp = layoutParams as? FrameLayout.LayoutParams ?: return
                val gravity = if (parent.width <= parent.height) {
                    Gravity.CENTER
                } else {
                    Gravity.BOTTOM or Gravity.END
                }

                // Layout params are reassigned only when the gravity changes. Reassigning them
                // requests another layout, which would otherwise repeat on every pass.
                if (lp.gravity != gravity) {
                    lp.gravity = gravity
                    layoutParams = lp
                }
            }
        })
    }

}
