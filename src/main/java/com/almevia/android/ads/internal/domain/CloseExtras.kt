/*
 * Carries close-time state: foreground flag plus optional error type and detail.
 */
package com.almevia.android.ads.internal.domain

data class CloseExtras(
    val isForeground: Boolean,
    val errorType: String? = null,
    val errorDetail: String? = null
)
