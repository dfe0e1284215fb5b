/*
 * Public rewarded-ad contract: set a listener, show the ad from an Activity, and release it.
 */
package com.almevia.android.ads.rewarded

import android.app.Activity

import com.almevia.android.ads.BaseAd

interface RewardedAd : BaseAd {
    fun setAdListener(listener: RewardedAdListener)
    fun show(activity: Activity)
    fun destroy()
}
