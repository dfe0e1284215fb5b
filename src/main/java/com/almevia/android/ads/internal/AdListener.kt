/*
 * Callback interface the ad implementations notify after they record an impression or a click.
 */
package com.almevia.android.ads.internal

interface AdListener {
    fun onAdImpressed()
    fun onAdClicked()
}
