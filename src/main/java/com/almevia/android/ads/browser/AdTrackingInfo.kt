/*
 * Immutable record of one ad click's tracking details; equality compares every field.
 */
package com.almevia.android.ads.browser

/**
 * Only adBundleId may be null.
 */
data class AdTrackingInfo(val adUnitId: String, val adClickedAt: Long, val encryptedAdToken: String,
                          val isAppInstall: Boolean, val adBundleId: String?)
