/*
 * An in-app browser shows an ad's target page in a WebView, sends deeplinks to DeeplinkHandler,
 * and reports page lifecycle events to a BrowserTracker when the intent carries both an ad unit id
 * and an ad token. onCreate picks a layout by whether a media header is present, sets up the
 * toolbar, WebView and loading overlay, then either hands a deeplink off or loads the URL
 * directly. The WebView callbacks hide the overlay, log load milestones and, with a media header,
 * collapse the app bar once there is back history. Pause, resume, back and close report page index
 * and scroll depth.
 */
package com.almevia.android.ads.browser

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.NestedScrollingChild

import com.google.android.material.appbar.AppBarLayout
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.util.Themes
import com.almevia.android.ads.internal.util.WebViews

class BrowserActivity : AppCompatActivity() {

    private lateinit var appBar: AppBarLayout
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarBack: View
    private lateinit var toolbarClose: View
    private lateinit var toolbarTitle: TextView
    private lateinit var webProgressBar: ProgressBar
    internal lateinit var webView: WebView
    private lateinit var loading: View

    private var mediaHeader: BrowserMediaHeader? = null
    private var tracker: BrowserTracker? = null
    /**
     * Set only when both ad_unit_id and ad_token extras exist; the WebViewClient's deeplink
     * handler reads it later.
     */
    internal var adTrackingInfo: AdTrackingInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called ahead of super.onCreate and setContentView, so whatever it sets is in place
        // before any view is inflated.
        Themes.applyTheme(this)
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        mediaHeader = BrowserMediaHeader.obtain(intent)
        if (mediaHeader != null) {
            setContentView(R.layout._nova_activity_ads_browser_with_media_header)
        } else {
            setContentView(R.layout._nova_activity_ads_browser)
        }


        // Order matters: setTitle below writes toolbarTitle, and the loads call showLoading, so
        // all three setups must finish first.
        setupActionBar()
        setupWebView()
        setupLoading()

        val uri = intent.getStringExtra("url")
        val adUnitId = intent.getStringExtra("ad_unit_id")
        // A missing click time falls back to the moment the activity was created.
        val adClickedAt = intent.getLongExtra("ad_clicked_at", System.currentTimeMillis())
        val adToken = intent.getStringExtra("ad_token")
        val isAppInstall = intent.getBooleanExtra("is_app_install", false)
        val adBundleId = intent.getStringExtra("ad_bundle_id")
        // Without both values, tracker stays null and every tracker?.log call in this class does
        // nothing.
        if (adUnitId != null && adToken != null) {
            adTrackingInfo =
                AdTrackingInfo(adUnitId, adClickedAt, adToken, isAppInstall, adBundleId)
            tracker = BrowserTracker(adUnitId, adClickedAt, adToken)
        }

        setTitle(uri)
        if (WebViews.isDeeplink(uri)) {
            val deeplinkHandler = DeeplinkHandler(adBundleId) { url ->
                showLoading()
                tracker?.logPageStart()
                webView.loadUrl(url)
            }
            // The callback shows the overlay and loads in this WebView; any other handling leaves
            // webView.url empty.
            deeplinkHandler.handle(this, Uri.parse(uri))
            // Nothing was loaded in the browser, so the deeplink was handled elsewhere
            if (webView.url.isNullOrEmpty()) {
                finish()
            }
        } else {
            // A null url loads nothing and leaves an empty browser open.
            uri?.let {
                showLoading()
                tracker?.logPageStart()
                webView.loadUrl(it)
            }
        }

    }

    private fun setupActionBar() {
        // Clearing the state list animator drops the app bar's elevation changes.
        appBar = findViewById<AppBarLayout>(R.id.app_bar)!!.also { appBar ->
            appBar.stateListAnimator = null
            mediaHeader?.attach(appBar)
        }
        toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbarBack = toolbar.findViewById<View>(R.id.toolbar_back)!!
        toolbarClose = toolbar.findViewById<View>(R.id.toolbar_close)!!
        toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)!!
        toolbarBack.setOnClickListener { onBackPressed() }
        // finish does not tear the WebView down at once, so page index and scroll depth are still
        // readable when logging.
        toolbarClose.setOnClickListener {
            finish()
            tracker?.logPageClose(
                reason = "close",
                pageIndex = WebViews.getPageIndex(webView),
                scrollDepth = WebViews.getScrollDepth(webView)
            )
        }
        setSupportActionBar(toolbar)
    }

    private fun setupWebView() {
        webProgressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        webView = findViewById<WebView>(R.id.web_view)!!.also { webView ->
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    webProgressBar.progress = newProgress
                    webProgressBar.visibility = if (newProgress < 100) View.VISIBLE else View.INVISIBLE
                    if (newProgress >= 100) {
                        hideLoading()
                        tracker?.logPageLoaded()
                        mediaHeader?.also {
                            // With a media header, scrolling can expand it only on the first page;
                            // once back history exists, nested scrolling is off and the bar is
                            // collapsed.
                            setNestedScrollingEnabled(!(view?.canGoBack() ?: false))
                        }
                    }
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    title?.let { setTitle(it) }
                }
            }


            webView.webViewClient = object : WebViewClient() {

                // Lazy because adTrackingInfo is assigned in onCreate after setupWebView runs; the
                // bundle id is read on the first navigation instead.
                private val deeplinkHandler: DeeplinkHandler by lazy {
                    DeeplinkHandler(adTrackingInfo?.adBundleId) {
                        webView.loadUrl(it)
                    }.apply {
                        // For app-install ads, a redirect to the store closes the browser.
                        onRedirectedToStore = {
                            if (adTrackingInfo?.isAppInstall == true) {
                                this@BrowserActivity.finish()
                            }
                        }
                    }

                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Returning false lets the WebView load the request itself.
                    if (view == null || request == null) {
                        return false
                    }
                    // A true result from the handler stops the WebView from loading this URL.
                    return deeplinkHandler.handle(this@BrowserActivity, request.url)
                }

                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    super.onPageCommitVisible(view, url)
                    // Commit-visible usually comes before progress reaches 100, so the overlay can
                    // go away as soon as content is drawn.
                    hideLoading()
                    tracker?.logTextLoaded()
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    mediaHeader?.also {
                        setNestedScrollingEnabled(!(view?.canGoBack() ?: false))
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Falls back to the URL when the page has no title.
                    setTitle(view?.title ?: url)
                }

                @RequiresApi(Build.VERSION_CODES.O)
                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean {
                    // The returned value tells the WebView whether the lost render process was
                    // dealt with; this override exists only from API 26.
                    return WebViews.onRenderProcessGone(view, detail)
                }
            }
        }
    }

    private fun setupLoading() {
        loading = findViewById<View>(R.id.loading)!!
    }

    private fun showLoading() {
        loading.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loading.visibility = View.GONE
    }

    private fun setNestedScrollingEnabled(enabled: Boolean) {
        (webView as? NestedScrollingChild)?.also {
            it.isNestedScrollingEnabled = enabled
        }
        if (!enabled) {
            appBar.setExpanded(false)
        }
    }

    override fun setTitle(title: CharSequence?) {
        // The window title feature is removed, so titles go to the toolbar's own text view.
        toolbarTitle.text = title
    }

    override fun onPause() {
        super.onPause()
        // Pausing records where the user is on the page.
        tracker?.logPagePause(
            pageIndex = WebViews.getPageIndex(webView),
            scrollDepth = WebViews.getScrollDepth(webView)
        )
    }

    override fun onResume() {
        super.onResume()
        tracker?.logPageResume()
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
            // After going back, the close button is shown so the user can leave without stepping
            // through the whole history.
            toolbarClose.visibility = View.VISIBLE
        } else {
            // With no history, the default back behaviour closes the activity and the close is
            // logged as go_back.
            super.onBackPressed()
            tracker?.logPageClose(
                reason = "go_back",
                pageIndex = WebViews.getPageIndex(webView),
                scrollDepth = WebViews.getScrollDepth(webView)
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's home item acts like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The page is replaced with a blank one before the WebView is destroyed.
        webView.loadUrl("about:blank")

        webView.destroy()
    }
}
