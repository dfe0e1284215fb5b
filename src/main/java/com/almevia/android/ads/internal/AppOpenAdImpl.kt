/*
 * An app-open ad that shows itself by registering in AdBank and starting AdActivity with the key
 * AdBank returns. It deletes its cached creative file once the launch has been requested.
 * Dismissal is recorded by the base class, then forwarded to an AppOpenAdListener if one is set.
 */
package com.almevia.android.ads.internal

import android.app.Activity
import android.content.Intent
import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.appopen.AppOpenAd
import com.almevia.android.ads.appopen.AppOpenAdListener
import com.almevia.android.ads.internal.domain.AdSession
import com.almevia.android.ads.internal.util.AdBank
import java.io.File

class AppOpenAdImpl(adSession: AdSession) : BaseAdImpl(adSession), AppOpenAd {
    override fun setAdListener(listener: AppOpenAdListener) {
        adListener = listener
    }

    override fun show(activity: Activity) {
        val intent = Intent(activity, AdActivity::class.java).apply {
            putExtra(AdActivity.EXTRA_AD_KEY, AdBank.put(this@AppOpenAdImpl))
        }
        activity.startActivity(intent)
        // startActivity returns before AdActivity actually runs, so the file is deleted right
        // after the launch is queued. A null or empty path skips the deletion.
        adSession.ad.localCachePath?.takeIf { it.isNotEmpty() }?.let { localCachePath ->
            File(localCachePath).delete()
        }
    }

    override fun onAdDismissed(reason: String?) {
        super.onAdDismissed(reason)
        (adListener as? AppOpenAdListener)?.onAdDismissed()
    }
}
