/*
 * Builds the script text for the ad: an environment block that sets window.MRAID_ENV, a newline,
 * then the MRAID library read from the app assets. The library text is read once and cached in
 * this object, while the environment block is rebuilt on every call.
 */
package com.almevia.android.ads.internal.rendering.mraid.data

import android.content.Context
import com.almevia.android.ads.NovaSdk

internal object MraidJsProvider {
    /**
     * A failed read stores "" here, which is non-null, so the asset is not read again afterwards.
     */
    private var mraidJsSource: String? = null

    fun getMraidJsSource(context: Context): String =
        "${getEnvSource(context)}\n${mraidJsSource ?: getMraidSource(context).apply { mraidJsSource = this }}"

    // Falls back to an empty script if the asset cannot be read.
    private fun getMraidSource(context: Context): String =
        kotlin.runCatching {
            context.assets.open("_nova_mraid.js")
                .bufferedReader().use { it.readText() }
        }.getOrDefault("")

    /**
     * Built per call so that appId reflects the package name of the context passed in.
     */
    private fun getEnvSource(context: Context): String =
        """
            (function() {
                window.MRAID_ENV = {
                    version: "3.0",
                    sdk: "nova-sdk",
                    sdkVersion: "${NovaSdk.version}",
                    appId: "${context.packageName}",
                    ifa: "00000000-0000-0000-0000-000000000000",
                    limitAdTracking: false,
                    coppa: false
                };
            })();
        """.trimIndent()
}
