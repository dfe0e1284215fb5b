/*
 * Reads one addon JSON object into an AddonItemEntity; missing keys become empty strings or a zero
 * displayTime instead of throwing.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.AddonItemEntity
import org.json.JSONObject

object AddonEntityJsonMapper: JsonMapper<AddonItemEntity> {

    override fun map(source: JSONObject): AddonItemEntity {
        return AddonItemEntity(
            type = source.optString("type"),
            imageUrl = source.optString("imageUrl"),
            displayTime = source.optInt("displayTime")
        )
    }
}
