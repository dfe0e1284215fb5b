package com.almevia.android.ads

import com.almevia.android.ads.internal.domain.AbConfig

/**
 * Parent class of all ads.
 */
interface BaseAd {
    /**
     * Unique id of the ad.
     */
    val adId: String

    /**
     * Ad set id of the ad.
     */
    val adSetId: String

    /**
     * Id of the ad unit that this ad belongs to.
     */
    val adUnitId: String

    /**
     * Id of the ad request/response round trip that this ad belongs to.
     */
    val requestId: String

    /**
     * Returns true if this ad object is available, false expired.
     */
    val isAvailable: Boolean

    /**
     * bidding price from the server
     */
    val price: Double

    /**
     * Returns an ads share link that can be used in sharing.
     */
    val shareLink: String

    /**
     * Returns A/B experiment config of the ad.
     */
    val abConfig: AbConfig

    /**
     * Sets extras, key-values pairs to the ad.
     */
    fun setExtras(extras: Map<String, Any?>?)

    /**
     * Adds an extra key-value pair to the ad. See [setExtras].
     */
    fun addExtra(key: String, value: Any?)
}
