package com.almevia.android.ads.internal.rendering.fullscreen

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.NativeAdImpl

/**
 * The action bar under a playable: icon, headline as title, body as subtitle and call-to-action.
 * The bar stays hidden until render shows it; a tap on the button counts as a "cta" click, a tap
 * elsewhere on the bar as an "action_bar" click.
 */
internal class PlayableActionBarViewHolder(val view: View) {
    val iconView: ImageView? = view.findViewById(R.id.ad_icon)
    val titleView: TextView? = view.findViewById(R.id.ad_headline)
    val subtitleView: TextView? = view.findViewById(R.id.ad_body)
    val callToActionView: TextView? = view.findViewById(R.id.ad_call_to_action)

    fun render(ad: NativeAdImpl) {
        iconView?.let {
            val iconUri = ad.icon?.uri
            it.visibility = if (iconUri.isNullOrEmpty()) View.GONE else View.VISIBLE
            Glide.with(it.context.applicationContext).load(iconUri).circleCrop().into(it)
        }
        titleView?.text = ad.headline
        subtitleView?.text = ad.body
        callToActionView?.text = ad.callToAction
        callToActionView?.setOnClickListener { ad.onAdClicked(it, "cta") }
        view.setOnClickListener { ad.onAdClicked(it, "action_bar") }
        view.visibility = View.VISIBLE
    }
}
