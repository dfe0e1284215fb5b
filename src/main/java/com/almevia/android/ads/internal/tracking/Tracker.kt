package com.almevia.android.ads.internal.tracking

import com.almevia.android.ads.internal.util.OkHttpHolder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Sends tracking URLs as GET requests on OkHttp's own threads. Responses and failures are
 * dropped; a URL that does not parse is skipped.
 */
internal open class Tracker {

    fun fire(urls: List<String>) {
        urls.forEach { fire(it) }
    }

    fun fire(url: String) {
        val httpUrl = url.toHttpUrlOrNull() ?: return
        val request = Request.Builder()
            .url(httpUrl)
            .header("User-Agent", OkHttpHolder.getHttpAgent())
            .build()
        OkHttpHolder.getOkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }
}
