/*
 * Holds an HTML page with its skip timing, click and close options, and theme.
 */
package com.almevia.android.ads.internal.domain

data class HtmlPage(
    val url: String,
    val html: String,
    val skipDelay: Int,
    val skipCountdown: Int,
    val useClickUrl: Boolean,
    val useCustomClose: Boolean,
    val theme: Theme,
)
