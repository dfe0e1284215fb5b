/*
 * Wraps the name of a clicked area as a single string.
 */
package com.almevia.android.ads.internal.domain

data class ClickExtras(
    val clickAreaName: String
)
