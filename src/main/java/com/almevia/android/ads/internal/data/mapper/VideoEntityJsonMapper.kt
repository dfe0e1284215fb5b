/*
 * Reads a video entity from a JSONObject with opt getters, so missing URLs become empty strings
 * and missing flags false.
 */
package com.almevia.android.ads.internal.data.mapper

import com.almevia.android.ads.internal.data.entity.VideoItemEntity
import org.json.JSONObject

internal object VideoEntityJsonMapper : JsonMapper<VideoItemEntity> {

    override fun map(source: JSONObject) =
        VideoItemEntity(
            source.optString("videoUrl"),
            source.optString("coverUrl"),
            source.optBoolean("isPlayAutomatically"),
            source.optBoolean("isMute", true),
            source.optBoolean("isLoop"),
            source.optBoolean("isVideoClickable"),
            source.optBoolean("isVertical"),
            source.optBoolean("isPlayOnLandingPage")
        )
}
