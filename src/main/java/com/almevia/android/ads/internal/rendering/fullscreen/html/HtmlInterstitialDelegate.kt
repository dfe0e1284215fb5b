/*
 * Shows a multi-page HTML interstitial inside AdActivity through the base delegate's lifecycle
 * calls. onCreate makes the window edge to edge with hidden system bars. It then builds a
 * PageAdapter whose callbacks feed clicks, page closes and fatal errors back to the ad and this
 * delegate. A PageController reports each selected page to onPageSelected, which repaints the
 * window for the page theme and restarts or stops the skip control. An AdViewHelper registered on
 * the page container is unregistered in onDestroy.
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
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.domain.Theme
import com.almevia.android.ads.internal.rendering.fullscreen.BaseInterstitialDelegate
import com.almevia.android.ads.internal.util.AdViewHelper
import com.almevia.android.ads.internal.util.Themes

internal class HtmlInterstitialDelegate(
    activity: AdActivity,
    private val ad: BaseAdImpl
) : BaseInterstitialDelegate(activity, ad) {

    /**
     * These are set only once onCreate gets past the empty-adapter check.
     */
    private lateinit var pageAdapter: PageAdapter
    private lateinit var pageController: PageController
    private lateinit var skipViewHolder: SkipViewHolder
    private var adViewHelper: AdViewHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Short-edges cutout mode exists from API 28 and lets the pages draw into the display
        // cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // With the decor not fitting system windows, the page container covers the whole screen,
        // including the space behind the hidden bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout._nova_instl_html)
        WindowCompat.getInsetsController(window, window.decorView)?.let {
            it.hide(WindowInsetsCompat.Type.systemBars())
            it.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        // A page closing itself takes the skip path, so it advances just like the skip button
        // does; a fatal page error dismisses with "error".
        pageAdapter = PageAdapter(ad,
            onAdClickThrough = ad::onAdClicked,
            onAdClose = ::onAdSkip,
            onAdFatalError = { dismiss("error") }
        )
        // With no pages there is nothing to show, so the activity finishes before any lateinit
        // field is set.
        if (pageAdapter.isEmpty) {
            finish()
            return
        }
        val pageContainer = findViewById<ViewGroup>(R.id.page_container)!!
        pageController = PageController(pageContainer, pageAdapter, ::onPageSelected)

        val skipButton = findViewById<View>(R.id.ad_skip)!!
        skipButton.setOnClickListener { onAdSkip() }
        skipViewHolder = SkipViewHolder(skipButton)

        // This runs after skipViewHolder exists, because onPageSelected, the controller's
        // selection callback, uses it.
        pageController.currentPage = 0
        // adViewHelper stays null when onCreate returned early, so the safe call in onDestroy
        // skips unregister.
        adViewHelper = AdViewHelper(pageContainer)
        adViewHelper?.register(ad)
    }

    override fun onBackPressed() {
        // Back does nothing until skipping is allowed. After that it acts like skip, but leaving
        // from the last page dismisses with the base class's "go_back" reason.
        if (!skipViewHolder.skippable()) {
            return
        }
        if (pageController.currentPage < pageAdapter.count - 1) {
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
        // With 3 pages, a skip on page 0 or 1 moves on; a skip on page 2 dismisses with "close".
        if (pageController.currentPage < pageAdapter.count - 1) {
            pageController.nextPage()
        } else {
            dismiss("close")
        }
    }

    private fun onPageSelected(position: Int) {
        val pageInfo = pageAdapter.getItem(position) ?: return
        val dayMode = when (pageInfo.theme) {
            Theme.LIGHT -> true
            Theme.DARK -> false
            // AUTO follows the system: when night mode is off the page counts as day, which gives
            // a white background.
            Theme.AUTO -> !Themes.isNightModeActive(activity)
        }
        window.setBackgroundDrawable(ColorDrawable(if (dayMode) Color.WHITE else Color.BLACK))

        // Pages with their own close control stop the skip control and close through onAdClose.
        if (pageInfo.useCustomClose) {
            skipViewHolder.stop()
        } else {
            // Pages before the last show skip text with a chevron. The last page shows only a
            // cross, since a skip there closes the ad.
            val (skipText, skipIcon) = if (position < pageAdapter.count - 1) {
                context.getString(R.string._nova_skip) to
                        AppCompatResources.getDrawable(context, R.drawable.ic_nbui_chevron_right_fill)
            } else {
                null to AppCompatResources.getDrawable(context, R.drawable.ic_nbui_cross_fill)
            }
            // Each selected page restarts the skip control with its own delay and countdown.
            skipViewHolder.start(pageInfo.skipDelay, pageInfo.skipCountdown, skipText, skipIcon)
        }
    }
}
