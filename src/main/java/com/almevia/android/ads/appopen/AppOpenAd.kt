package com.almevia.android.ads.appopen

import android.app.Activity
import com.almevia.android.ads.BaseAd

/**
 * Full-screen ad shown when the app opens; events go to the listener set by setAdListener.
 */
interface AppOpenAd : BaseAd {
    fun setAdListener(listener: AppOpenAdListener)
    fun show(activity: Activity)
}
