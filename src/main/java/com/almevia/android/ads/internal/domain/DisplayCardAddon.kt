/*
 * An addon carrying an image URL and its display time.
 */
package com.almevia.android.ads.internal.domain

data class DisplayCardAddon(
    val imageUrl: String,
    val displayTime: Int,
) : Addon()
