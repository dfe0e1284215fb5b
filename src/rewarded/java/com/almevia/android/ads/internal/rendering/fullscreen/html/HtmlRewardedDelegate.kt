/*
 * Shows a multi-page HTML rewarded ad full screen. onCreate makes the window edge-to-edge with
 * hidden system bars. It builds a PageAdapter whose callbacks send clicks, rewards, closes and
 * fatal errors back to the ad, plus a PageController that starts at page 0. Each selected page
 * sets the window background and sets up the skip button. Skip and back move to the next page and
 * dismiss on the last one.
 */
package com.almevia.android.ads.internal.rendering.fullscreen.html

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.almevia.android.ads.AdActivity
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.RewardedAdImpl
import com.almevia.android.ads.internal.domain.Theme
import com.almevia.android.ads.internal.rendering.fullscreen.BaseRewardedDelegate
import com.almevia.android.ads.internal.util.AdViewHelper
import com.almevia.android.ads.internal.util.NovaLog
import com.almevia.android.ads.internal.util.Themes

internal class HtmlRewardedDelegate(
    activity: AdActivity,
    private val ad: RewardedAdImpl
) : BaseRewardedDelegate(activity, ad) {

    companion object {
        private const val TAG = "[Nova: HTML Rewarded]"
    }

    /**
     * These lateinit fields are assigned in onCreate only after the empty-adapter check, so an ad
     * with no pages finishes with them unset.
     */
    private lateinit var pageAdapter: PageAdapter
    private lateinit var pageController: PageController
    private lateinit var skipViewHolder: SkipViewHolder
    /**
     * adViewHelper is registered at the end of onCreate and unregistered in onDestroy. It is
     * nullable so that onDestroy still works after the early return for an empty ad.
     */
    private var adViewHelper: AdViewHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The display cutout mode exists from API 28. SHORT_EDGES lets the content extend into
        // cutouts on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout._nova_instl_html)
        WindowCompat.getInsetsController(window, window.decorView).let {
            it.hide(WindowInsetsCompat.Type.systemBars())
            it.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        NovaLog.info(TAG, "created. adId=${ad.adId} pages=${ad.adSession.ad.creative.htmlPages.size}")

        pageAdapter = PageAdapter(ad,
            onClick = ad::onAdClicked,
            onRewarded = { ad.onAdRewarded() },
            onCloseByAdAction = ::onAdSkip,
            onFatalError = {
                val index = it.indexOf(':')
                if (index >= 0) {
                    // An error string of the form "type:detail" is split at the first colon, so
                    // "load:timeout" gives type "load" and detail "timeout". Without a colon, the
                    // whole string becomes the detail.
                    val errorType = it.substring(0, index)
                    val errorDetail = it.substring(index + 1)
                    NovaLog.warning(TAG, "fatal error. adId=${ad.adId} errorType=$errorType errorDetail=$errorDetail")
                    dismiss("error", errorType, errorDetail)
                } else {
                    NovaLog.warning(TAG, "fatal error. adId=${ad.adId} reason=$it")
                    dismiss("error", errorDetail = it)
                }
            }
        )
        if (pageAdapter.isEmpty) {
            NovaLog.warning(TAG, "no HTML pages to render. adId=${ad.adId}")
            // Finishing here bypasses dismiss, so onAdDismissed is not reported when there are no
            // pages.
            finish()
            return
        }
        val pageContainer: ViewGroup = findViewById(R.id.page_container)
        pageController = PageController(pageContainer, pageAdapter, ::onPageSelected)

        val skipButton: View = findViewById(R.id.ad_skip)
        skipButton.setOnClickListener { onAdSkip() }
        skipViewHolder = SkipViewHolder(skipButton)

        pageController.currentPage = 0
        adViewHelper = AdViewHelper(pageContainer)
        adViewHelper?.register(ad)
    }

    override fun onBackPressed() {
        // While the skip countdown runs, back does nothing. Once skipping is allowed, back acts
        // like the skip button, but on the last page it dismisses through the base class with
        // reason "back".
        if (!skipViewHolder.skippable()) {
            return
        }
        val currentPage = pageController.currentPage
        val count = pageAdapter.count
        if (currentPage < count - 1) {
            pageController.nextPage()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adViewHelper?.unregister()
    }

    private fun onAdSkip() {
        val currentPage = pageController.currentPage
        val count = pageAdapter.count
        // With a count of 3, pages 0 and 1 advance, and page 2 dismisses with reason "close".
        if (currentPage < count - 1) {
            pageController.nextPage()
        } else {
            dismiss("close")
        }
    }

    private fun onPageSelected(position: Int) {
        NovaLog.debug(TAG, "page selected. adId=${ad.adId} position=$position total=${pageAdapter.count}")
        val pageInfo = pageAdapter.getItem(position)
        if (pageInfo != null) {
            // AUTO follows the system night mode, so day mode is its inverse. The resolved mode
            // picks a white or black window background.
            val dayMode = when (pageInfo.theme) {
                Theme.LIGHT -> true
                Theme.DARK -> false
                Theme.AUTO -> Themes.isNightModeActive(activity).not()
            }
            window.setBackgroundDrawable(ColorDrawable(if (dayMode) Color.WHITE else Color.BLACK))

            // A page with its own close control stops the skip button instead of starting a
            // countdown.
            if (pageInfo.useCustomClose) {
                skipViewHolder.stop()
            } else {
                // Pages before the last show skip text with a chevron. The last page shows only a
                // cross, because skipping there closes the ad.
                val skipTextAndIcon = when {
                    position < pageAdapter.count - 1 -> {
                        context.getString(R.string._nova_skip) to
                                AppCompatResources.getDrawable(context, R.drawable.ic_nbui_chevron_right_fill)
                    }

                    else -> {
                        null to
                                AppCompatResources.getDrawable(context, R.drawable.ic_nbui_cross_fill)
                    }
                }
                val (skipText, skipIcon) = skipTextAndIcon

                skipViewHolder.start(pageInfo.skipDelay, pageInfo.skipCountdown, skipText, skipIcon)
            }
        }
    }
}
