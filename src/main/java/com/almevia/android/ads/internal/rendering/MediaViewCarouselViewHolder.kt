/*
 * Holds the views of one carousel card, looked up once when the holder is created.
 */
package com.almevia.android.ads.internal.rendering

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.almevia.android.ads.R

/**
 * One carousel card: its image, body text and call-to-action button.
 */
internal class MediaViewCarouselViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The !! makes creation fail if the item layout lacks any of the three ids.
     */
    val imageView: ImageView = view.findViewById<ImageView>(R.id.carousel_item_image)!!
    val textView: TextView = view.findViewById<TextView>(R.id.carousel_item_text)!!
    val button: Button = view.findViewById<Button>(R.id.carousel_item_button)!!
}
