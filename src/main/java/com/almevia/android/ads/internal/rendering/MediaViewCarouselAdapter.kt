/*
 * RecyclerView adapter for carousel items. Each row is inflated from a layout, its image is loaded
 * through Glide, and it shows the item's body and call-to-action text. A row click reports the
 * clicked view, the item and its position. A null items list counts as zero rows.
 */
package com.almevia.android.ads.internal.rendering

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.domain.CarouselItem

internal class MediaViewCarouselAdapter: RecyclerView.Adapter<MediaViewCarouselViewHolder>() {

    var items: List<CarouselItem>? = null
    var onItemClick: ((View, CarouselItem, Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewCarouselViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(
                R.layout._nova_native_media_carousel_item,
                parent,
                false
            )
        return MediaViewCarouselViewHolder(view)
    }

    override fun onBindViewHolder(holder: MediaViewCarouselViewHolder, position: Int) {
        val item = getItem(position)
        Glide.with(holder.imageView).load(item?.image?.url).into(holder.imageView)
        holder.textView.text = item?.body
        holder.button.text = item?.callToAction
        // The position is captured at bind time, and the listener does nothing if there was no
        // item.
        holder.itemView.setOnClickListener { view -> item?.let { onItemClick?.invoke(view, it, position) } }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    private fun getItem(position: Int): CarouselItem? {
        // A null list or an out-of-range position yields null, so binding leaves the row empty
        // instead of throwing.
        return if (items != null && position in items!!.indices) {
            items!![position]
        } else {
            null
        }
    }
}
