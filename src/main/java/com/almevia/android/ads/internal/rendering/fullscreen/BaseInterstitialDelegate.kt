/*
 * Adds lifecycle tracking and dismissal to full-screen ad delegates. onStart and onStop flip
 * isStarted, onStop also records that the screen was stopped, and onResume uses that record to
 * auto-close when configured. Each dismissal finishes the activity and then reports the reason to
 * the ad.
 */
package com.almevia.android.ads.internal.rendering.fullscreen

import android.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.NovaInternal
import com.almevia.android.ads.internal.util.Themes

abstract class BaseInterstitialDelegate(activity: AdActivity, private val ad: BaseAdImpl)
    : BaseActivityDelegate(activity) {

    private var isStarted = false
    /**
     * This is set on the first onStop and never cleared, so auto-close can only happen on a resume
     * that follows a stop, never on the first resume.
     */
    private var everStopped = false

    protected fun isStarted() = isStarted

    protected fun setupWindow(isLight: Boolean = !Themes.isNightModeActive(activity)) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController: WindowInsetsControllerCompat? =
            WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController?.isAppearanceLightStatusBars = isLight
        windowInsetsController?.isAppearanceLightNavigationBars = isLight
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    override fun onStart() {
        super.onStart()
        isStarted = true
    }

    override fun onResume() {
        super.onResume()
        if (everStopped && shouldAutoClose()) {
            dismiss("auto_close")
        }
    }

    override fun onBackPressed() {
        dismiss("go_back")
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
        everStopped = true
    }

    protected fun dismiss(reason: String = "cancel") {
        finish()
        ad.onAdDismissed(reason)
    }

    private fun shouldAutoClose(): Boolean {
        val ab = ad.abConfig["should_auto_close"]?.lowercase()
        // A missing or empty entry falls back to a check of the configured API server; otherwise
        // only "true" or "yes", in any letter case, enable auto-close.
        return if (ab.isNullOrEmpty())
            NovaInternal.apiServer != "https://dsp.example/api"
        else
            ab == "true" || ab == "yes"
    }
}
