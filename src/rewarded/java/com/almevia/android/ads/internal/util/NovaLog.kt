/*
 * Sends info, debug and warning messages to NovaSdk's optional log delegate under a fixed base
 * tag, with the caller's tag put before the message. Nothing is logged when no delegate is set.
 */
package com.almevia.android.ads.internal.util

import com.almevia.android.ads.NovaSdk

internal object NovaLog {

    private const val BASE_TAG = "MSPMobile"

    fun info(tag: String, msg: String) =
        NovaSdk.logDelegate?.info(BASE_TAG, "$tag $msg")

    fun debug(tag: String, msg: String) =
        NovaSdk.logDelegate?.debug(BASE_TAG, "$tag $msg")

    fun warning(tag: String, msg: String) =
        NovaSdk.logDelegate?.warning(BASE_TAG, "$tag $msg")
}
