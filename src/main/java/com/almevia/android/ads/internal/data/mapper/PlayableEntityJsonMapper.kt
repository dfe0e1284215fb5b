/*
 * Reads a playable entity from a JSONObject, where every field is a string and a missing key
 * yields an empty string.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.PlayableItemEntity
import org.json.JSONObject

internal object PlayableEntityJsonMapper : JsonMapper<PlayableItemEntity> {

    override fun map(source: JSONObject) =
        PlayableItemEntity(
            source.optString("url"),
            source.optString("clickAreaMode"),
            source.optString("tapToTryFormat"),
            source.optString("actionBarFormat")
        )
}
