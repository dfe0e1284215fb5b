/*
 * Callback that receives either the list of loaded ads or an AdError.
 */
package com.almevia.android.ads

interface AdLoadListener<T> {

    fun onAdLoaded(ads: List<T>)
    fun onAdLoadFailed(error: AdError)

}
