/*
 * Delivers an outcome of type T either as a result or as a Throwable.
 */
package com.almevia.android.ads.internal.util

internal interface Callback<T> {
    fun onSuccess(result: T)
    fun onFailure(e: Throwable)
}
