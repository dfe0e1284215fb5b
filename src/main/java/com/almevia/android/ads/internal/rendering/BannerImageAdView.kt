package com.almevia.android.ads.internal.rendering

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.almevia.android.ads.R
import com.almevia.android.ads.banner.BannerAdView
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.util.mainHandler
import com.almevia.android.ads.internal.util.viewability.OMTracker

/**
 * Banner ad view which renders the image type creatives.
 * The ad view uses the ImageView to render it.
 */
internal class BannerImageAdView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : BannerAdView(context, attrs, defStyleAttr) {

  private val imageView = ImageView(context)

  init {
    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    imageView.setOnClickListener { ad?.onAdClicked(view = this) }
    addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    // Inflated after the image so the ad marking draws on top of it.
    LayoutInflater.from(context).inflate(R.layout._nova_banner_ad_marking, this)
  }

  override fun onRenderAd(adSession: AdSession?) {
    // Only the first image is shown. A null URL is still handed to Glide.
    val imageUrl = adSession?.ad?.creative?.images?.firstOrNull()?.url
    // Glide refuses loads for a destroyed Activity, so the load is skipped then.
    if (isValidContextForGlide(context)) {
      Glide.with(context)
        .load(imageUrl)
        .into(imageView)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    omTracker?.startTracking()
    omTracker?.trackImpression()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Tracking stops only once this view has left its parent. A parent that removes this view
    // clears it only after this callback, so the check waits for the next message. A window detach
    // with the view still parented keeps it running.
    mainHandler.post {
      if (parent == null) {
        omTracker?.stopTracking()
      }
    }
  }

  /**
   * Verifications are passed in here because a native tracker has no script in the page.
   */
  private val omTracker: OMTracker? by lazy {
    if (adSession?.ad?.creative?.adVerifications.orEmpty().isNotEmpty()) {
      OMTracker.createNativeDisplayTracker(
        adView = this,
        adVerifications = adSession?.ad?.creative?.adVerifications.orEmpty()
      )
    } else {
      null
    }
  }

  private fun isValidContextForGlide(context: Context?): Boolean {
    if (context == null) {
      return false
    }
    if (context is Activity) {
      return !(context.isDestroyed || context.isFinishing)
    }
    return true
  }
}
