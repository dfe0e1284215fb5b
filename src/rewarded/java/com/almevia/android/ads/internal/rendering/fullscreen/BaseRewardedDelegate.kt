/*
 * Shared behaviour for full-screen rewarded delegates. It tracks whether the activity is between
 * onStart and onStop. When dismissing, it finishes the activity and reports that flag and any
 * error details in CloseExtras.
 */
package com.almevia.android.ads.internal.rendering.fullscreen

import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.domain.CloseExtras

internal abstract class BaseRewardedDelegate(
    activity: AdActivity,
    private val ad: BaseAdImpl
) : BaseActivityDelegate(activity) {
    protected var isStarted = false
        private set

    override fun onStart() {
        super.onStart()
        isStarted = true
    }

    override fun onBackPressed() {
        dismiss("back")
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
    }

    protected fun dismiss(reason: String, errorType: String? = null, errorDetail: String? = null) {
        finish()
        // isStarted is read at this point, so a dismissal while stopped reports false.
        ad.onAdDismissed(reason, CloseExtras(isStarted, errorType, errorDetail))
    }
}
