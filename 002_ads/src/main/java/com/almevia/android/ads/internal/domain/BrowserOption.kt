package com.almevia.android.ads.internal.domain

/**
 * Only two values, so a when over this enum needs no else branch.
 */
internal enum class BrowserOption {
    IN_APP, BROWSER
}
