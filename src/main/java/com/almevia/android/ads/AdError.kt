/*
 * An exception that carries a numeric error code alongside its message and optional cause.
 */
package com.almevia.android.ads

class AdError : Exception {
    val code: Int

    constructor(code: Int, message: String?) : super(message) {
        this.code = code
    }

    constructor(code: Int, message: String?, cause: Throwable?) : super(message, cause) {
        this.code = code
    }

}
