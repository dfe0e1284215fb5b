/*
 * Turns a flat JSON object into a map of only its string-valued entries.
 */
package com.almevia.android.ads.internal.data.mapper

import org.json.JSONObject

object AbConfigJsonMapper : JsonMapper<Map<String, String>> {

    override fun map(source: JSONObject): Map<String, String> {
        val ret = mutableMapOf<String, String>()
        // Numbers, booleans, nested objects and JSON null are skipped, not converted.
        for (k in source.keys()) {
            (source.opt(k) as? String)?.let { ret[k] = it }
        }
        return ret
    }
}
