/*
 * Renders the bound native ad's carousel items in a horizontal RecyclerView and turns a tap on an
 * item into a click on that ad.
 */
package com.almevia.android.ads.internal.rendering

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.almevia.android.ads.internal.NativeAdImpl

/**
 * Shows the creative's carousel items in a horizontal list. A tap on an item is the ad's click,
 * opening that item's click-through URL.
 */
class MediaViewCarouselRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MediaViewRenderer(context, attrs, defStyleAttr) {

    private val adapter = MediaViewCarouselAdapter()
    private var ad: NativeAdImpl? = null

    init {
        // Reports the click with area "carousel" and the tapped item's URL; when no ad is bound,
        // the tap is ignored.
        adapter.onItemClick = { view, item, _ -> ad?.onAdClicked(view, "carousel", item.clickThroughUrl) }
        super.addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@MediaViewCarouselRenderer.adapter
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * A null ad, or one with no carousel items, sets items to null; the whole list is then
     * redrawn.
     */
    override fun setNativeAd(ad: NativeAdImpl?) {
        this.ad = ad
        adapter.items = ad?.creative?.carouselItems
        adapter.notifyDataSetChanged()
    }
}
