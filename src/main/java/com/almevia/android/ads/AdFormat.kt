/*
 * Enumerates the ad formats, including an UNKNOWN value.
 */
package com.almevia.android.ads

enum class AdFormat {
    APP_OPEN,
    BANNER,
    INTERSTITIAL,
    NATIVE,
    REWARDED,
    UNKNOWN;
}
