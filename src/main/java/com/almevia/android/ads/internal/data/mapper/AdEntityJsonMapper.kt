/*
 * Parses one ad JSON object into an AdEntity, keeping its full JSON text as raw.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.AdEntity
import org.json.JSONObject

object AdEntityJsonMapper : JsonMapper<AdEntity> {

    override fun map(source: JSONObject): AdEntity {
        // Only creative is required, since getJSONObject throws JSONException when it is missing;
        // absent string fields become empty strings, a missing price becomes NaN and missing times
        // become zero.
        return AdEntity(
            raw = source.toString(),
            requestId = source.optString("requestId"),
            adId = source.optString("adId"),
            adSetId = source.optString("adsetId"),
            creative = CreativeEntityJsonMapper.map(source.getJSONObject("creative")),
            price = source.optDouble("price"),
            startTimeMs = source.optLong("startTimeMs", 0),
            expirationMs = source.optLong("expirationMs", 0),
            encryptedAdToken = source.optString("encryptedAdToken")
        )
    }
}
