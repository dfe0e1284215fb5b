/*
 * Reads an HTML page entity from a JSONObject with opt getters, so missing keys never throw:
 * strings default to empty, numbers to 0 and flags to false.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.HtmlPageItemEntity
import org.json.JSONObject

internal object PageEntityJsonMapper : JsonMapper<HtmlPageItemEntity> {

    override fun map(source: JSONObject) =
        HtmlPageItemEntity(
            source.optString("url"),
            source.optString("html"),
            source.optInt("skipDelay"),
            source.optInt("skipCountdown"),
            source.optBoolean("useClickUrl"),
            source.optBoolean("useCustomClose"),
            source.optString("theme")
        )
}
