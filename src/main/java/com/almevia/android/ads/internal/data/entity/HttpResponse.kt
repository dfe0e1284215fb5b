/*
 * Holds a response's code, message and nullable payload, where code 0 means success.
 */
package com.almevia.android.ads.internal.data.entity

import androidx.annotation.Keep

@Keep
internal data class HttpResponse<out T>(
    val code: Int,
    val message: String,
    val payload: T?
) {
    companion object {
        const val REP_OK = 0
    }

    /**
     * Checks only the code, so a response with a null payload can still succeed.
     */
    val isSuccessful: Boolean
        get() = code == REP_OK

}
