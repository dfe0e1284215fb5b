/*
 * Rewarded ad that hands itself to AdActivity and reports the reward and the dismissal. show
 * stores this object in AdBank and starts AdActivity with only the returned key. The listener from
 * setAdListener is kept in the base adListener and cast back to RewardedAdListener for each
 * callback. onAdRewarded records the reward in the session before notifying, and destroy releases
 * any preloaded WebViews.
 */
package com.almevia.android.ads.internal

import android.app.Activity
import android.content.Intent
import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.domain.CloseExtras
import com.almevia.android.ads.internal.rendering.fullscreen.html.HtmlAdPreloader
import com.almevia.android.ads.internal.util.AdBank
import com.almevia.android.ads.internal.util.NovaLog
import com.almevia.android.ads.rewarded.RewardedAd
import com.almevia.android.ads.rewarded.RewardedAdListener

internal class RewardedAdImpl(
    adSession: AdSession
) : BaseAdImpl(adSession), RewardedAd, HtmlAdPreloader.Host {

    companion object {
        private const val TAG = "[Nova: Rewarded]"
    }

    override var preloadedPages: List<HtmlAdPreloader.PreloadedPage>? = null

    override fun setAdListener(listener: RewardedAdListener) {
        adListener = listener
    }

    override fun show(activity: Activity) {
        NovaLog.info(TAG, "show. adId=$adId adUnit=$adUnitId")
        val intent = Intent(activity, AdActivity::class.java)
        // Only the key returned by AdBank.put travels in the intent, under EXTRA_AD_KEY, not the ad
        // object itself.
        intent.putExtra(AdActivity.EXTRA_AD_KEY, AdBank.put(this))
        activity.startActivity(intent)
    }

    override fun destroy() {
        // Each preloaded WebView is destroyed, then the list is set to null so a second destroy
        // call does nothing.
        preloadedPages?.forEach { it.webView.destroy() }
        preloadedPages = null
    }

    fun onAdRewarded() {
        // The reward is reported only once per ad session
        if (adSession.adEventTime("AD_EVENT_REWARDED") > 0L) return
        NovaLog.info(TAG, "rewarded. adId=$adId adUnit=$adUnitId")

        // Recording the reward in the session first makes its event time positive, so repeat calls
        // return early at the check above.
        adSession.onAdRewarded(extras)
        (adListener as? RewardedAdListener)?.onAdRewarded()
    }

    override fun onAdDismissed(reason: String?, closeExtras: CloseExtras?) {
        super.onAdDismissed(reason, closeExtras)
        (adListener as? RewardedAdListener)?.onAdDismissed()
    }
}
