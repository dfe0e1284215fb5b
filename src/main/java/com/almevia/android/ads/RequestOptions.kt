package com.almevia.android.ads

/**
 * The request options used in ad request to customize specific behaviours related to ad loading.
 */
data class RequestOptions(
    val onlyRetrieveFromCache: Boolean = false
) {
    companion object {
        /**
         * Shared default, with onlyRetrieveFromCache false, so loading is not cache-only.
         */
        val DEFAULT = RequestOptions()
    }
}
