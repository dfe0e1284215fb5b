/*
 * Keeps ads in an in-memory list under a "requestId/adId" key with an absolute expiry time in
 * milliseconds. get hands an ad out at most once: it first drops expired entries, then removes and
 * returns the match.
 */
package com.almevia.android.ads.internal.util

import com.almevia.android.ads.BaseAd

internal object AdBank {

    data class Entry(
        val key: String,
        val ad: BaseAd,
        val expires: Long
    )

    private val entries = mutableListOf<Entry>()

    // By default an entry expires 30 seconds after it is stored
    fun put(ad: BaseAd, expires: Long = System.currentTimeMillis() + 30000L): String {
        /**
         * For example, requestId "r1" and adId "a7" give the key "r1/a7". Storing the same ad
         * twice adds a second entry, and find returns the earlier one first.
         */
        val key = "${ad.requestId}/${ad.adId}"
        entries += Entry(key, ad, expires)
        return key
    }

    fun get(key: String): BaseAd? {
        trim()
        val entry = entries.find { it.key == key }
        entry?.apply {
            entries.remove(this)
        }
        return entry?.ad
    }

    fun trim() {
        val now = System.currentTimeMillis()
        // The comparison is strict, so an entry whose expiry equals the current time is kept.
        entries.removeAll { it.expires < now }
    }
}
