/*
 * Holds an image URL together with its width and height.
 */
package com.almevia.android.ads.internal.domain

data class Image(
    val url: String,
    val width: Int,
    val height: Int,
)
