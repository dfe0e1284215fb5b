/*
 * Keeps one-time SDK setup: initialize stores the API server in NovaInternal and the application
 * context, and the internal context getter throws IllegalStateException until initialize has run.
 */
package com.almevia.android.ads

import android.content.Context
import com.almevia.android.ads.internal.NovaInternal
import java.util.concurrent.atomic.AtomicBoolean

object NovaSdk {
    @JvmStatic
    val version = "0.14.0-test"

    private val isInitialized = AtomicBoolean(false)
    private lateinit var applicationContext: Context

    internal val context: Context
        get() {
            if (!isInitialized.get()) {
                throw IllegalStateException("Nova sdk is not initialized. Call initialize() first.")
            }
            return applicationContext
        }

    @JvmStatic
    fun initialize(
        context: Context,
        apiServer: String,
        callback: InitCallback? = null
    ) {
        // Any later call returns here without invoking its callback, so the first call's apiServer
        // and context stay in effect.
        if (isInitialized.get()) {
            return
        }
        isInitialized.set(true)

        NovaInternal.apiServer = apiServer

        applicationContext = context.applicationContext
        callback?.onInitialized()
    }

    interface InitCallback {
        fun onInitialized()
    }
}
