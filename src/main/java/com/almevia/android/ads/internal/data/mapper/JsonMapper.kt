/*
 * Adds a JSONArray overload that maps each element through the single-object map.
 */
package com.almevia.android.ads.internal.data.mapper

import org.json.JSONArray
import org.json.JSONObject

internal interface JsonMapper<T> : Mapper<JSONObject, T> {
    override
    fun map(source: JSONObject): T


    fun map(source: JSONArray): List<T> {
        val list = mutableListOf<T>()
        for (i in 0 until source.length()) {
            // getJSONObject throws if an element is not an object, which aborts the whole list.
            list.add(map(source.getJSONObject(i)))
        }
        return list
    }
}
