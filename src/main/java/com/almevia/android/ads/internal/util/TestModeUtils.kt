/*
 * Picks a bundled JSON asset by lowercase ad format name and returns its text as a canned test
 * response. An unknown format or an unreadable asset yields null.
 */
package com.almevia.android.ads.internal.util

import android.content.Context
import com.almevia.android.ads.AdFormat
import java.io.IOException

internal object TestModeUtils {

    fun getTestResponse(context: Context, format: String?) : String? {

        // Only the lowercase enum names match, so "banner" resolves, but "BANNER" or a null format
        // falls to the else branch.
        val fileName = when(format) {
            AdFormat.BANNER.name.lowercase() -> "test_nova_banner_ads.json"
            AdFormat.NATIVE.name.lowercase() -> "test_nova_native_ads.json"
            AdFormat.APP_OPEN.name.lowercase(), AdFormat.INTERSTITIAL.name.lowercase() -> "test_nova_interstitial_ads.json"

            else -> null
        }

        return if(fileName != null) context.readTextFromAsset(fileName) else null
    }

    private fun Context.readTextFromAsset(filename: String) : String? {
        return  try {
            assets.open(filename).bufferedReader().use { it.readText() }
        } catch (ex: IOException) {
            null
        }
    }
}
