/*
 * Immutable record holding an HTML page's URL and markup, plus two skip timing integers, two flags
 * and a theme.
 */
package com.almevia.android.ads.internal.data.entity

import androidx.annotation.Keep

@Keep
data class HtmlPageItemEntity(
    val url: String,
    val html: String,
    val skipDelay: Int,
    val skipCountdown: Int,
    val useClickUrl: Boolean,
    val useCustomClose: Boolean,
    val theme: String
)
