package com.almevia.android.ads.internal.util

import okhttp3.OkHttpClient

/**
 * One OkHttpClient shared by ad requests and tracking, so they share its connection pool.
 */
internal object OkHttpHolder {

    private val client by lazy { OkHttpClient() }

    fun getOkHttpClient(): OkHttpClient = client

    /**
     * The system's default user agent; empty when the system gives none.
     */
    fun getHttpAgent(): String = System.getProperty("http.agent").orEmpty()
}
