/*
 * Holds SDK-wide settings and device and app details in a single object; context is fetched from
 * NovaSdk on each read.
 */
package com.almevia.android.ads.internal

import android.content.Context
import android.os.Build
import com.almevia.android.ads.NovaSdk

internal object NovaInternal {

    val context: Context get() = NovaSdk.context

    /**
     * Assigning an empty string is ignored and keeps the previous value.
     */
    var apiServer = "https://dsp.adserver.example/api"
        set(value) {
            if (value.isNotEmpty()) {
                field = value
            }
        }

    val osName = "android"

    val osVersion = Build.VERSION.RELEASE

    /**
     * Resolved on first access only; if the package lookup throws, null is cached.
     */
    val appVersion: String? by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
    }

}
