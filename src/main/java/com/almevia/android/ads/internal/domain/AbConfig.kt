/*
 * Wraps string entries for key lookup; get returns null for an absent key.
 */
package com.almevia.android.ads.internal.domain

data class AbConfig(
    private val entries: Map<String, String>
) {
    operator fun get(key: String): String? = entries[key]

    fun has(key: String) = key in entries
}
