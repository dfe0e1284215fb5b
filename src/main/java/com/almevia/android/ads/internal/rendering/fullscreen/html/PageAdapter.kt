/*
 * Supplies one view per HTML page of the ad's creative. For each position, getView either reuses a
 * page the interstitial already preloaded, taking it out of the preloaded list, or inflates a
 * fresh item whose new web view gets a native bridge and loads its content on attach. Both paths
 * send click-through, close and fatal-error events from the bridge and the web view to the
 * constructor callbacks. They pass the URL only when the page's useClickUrl is true. While
 * attached, each view forwards the host activity's pause and resume to its web view and destroys
 * that web view on detach.
 */
package com.almevia.android.ads.internal.rendering.fullscreen.html

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.almevia.android.ads.R
import com.almevia.android.ads.internal.BaseAdImpl
import com.almevia.android.ads.internal.InterstitialAdImpl
import com.almevia.android.ads.internal.domain.HtmlPage
import com.almevia.android.ads.internal.rendering.InterstitialWebView

internal class PageAdapter(
    private val ad: BaseAdImpl,
    private val onAdClickThrough: ((View, String?, String?) -> Unit)? = null,
    private val onAdClose: (() -> Unit)? = null,
    private val onAdFatalError: ((String) -> Unit)? = null
) : BaseAdapter() {
    private val items = ad.adSession.ad.creative.htmlPages

    override fun getCount() = items.size

    /**
     * Out-of-range positions yield null instead of throwing; render turns a null item into a blank
     * page.
     */
    override fun getItem(position: Int) = items.getOrNull(position)

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val instlAd = ad as? InterstitialAdImpl
        // Only interstitial ads carry preloaded pages, matched by pageIndex equal to the adapter
        // position.
        val preloaded = instlAd?.preloadedPages?.firstOrNull { it.pageIndex == position }

        return if (instlAd != null && preloaded != null) {
            // Dropping the matched entry means the same preloaded web view is handed out at most
            // once; a later getView for this position builds a fresh view instead.
            instlAd.preloadedPages = instlAd.preloadedPages?.minus(preloaded)

            getPreloadedView(position, preloaded, parent)
        } else {
            createFreshView(position, parent)
        }
    }

    private fun getPreloadedView(
        position: Int,
        preloaded: HtmlAdPreloader.PreloadedPage,
        parent: ViewGroup
    ): View {
        val item = getItem(position)
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout._nova_instl_html_item,
            parent,
            false
        )
        val container = view.findViewById<ViewGroup>(R.id.container)

        (preloaded.webView.parent as? ViewGroup)?.removeView(preloaded.webView)
        container?.addView(preloaded.webView)

        // The bridge reports both the URL and the click area name; for example, a page with
        // useClickUrl false, or a null item, yields a null URL.
        preloaded.bridge.onAdClickThrough = { url, clickAreaName ->
            onAdClickThrough?.invoke(
                preloaded.webView,
                clickAreaName,
                url.takeIf { item?.useClickUrl == true }
            )
        }
        preloaded.bridge.close = onAdClose

        // Events raised by the web view itself carry no click area name, so null is passed in that
        // slot.
        preloaded.webView.apply {
            onAdClickThrough =
                { url -> this@PageAdapter.onAdClickThrough?.invoke(this, null, url.takeIf { item?.useClickUrl == true }) }
            onAdClose = { this@PageAdapter.onAdClose?.invoke() }
            onAdFatalError = { reason -> this@PageAdapter.onAdFatalError?.invoke(reason) }
        }

        // One object is both the attach listener and the lifecycle observer, so it can register
        // itself on attach. When the context is not a ComponentActivity, lifecycle is null and
        // pause and resume are never forwarded.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener,
            DefaultLifecycleObserver {
            private val lifecycle = (view.context as? ComponentActivity)?.lifecycle

            override fun onViewAttachedToWindow(v: View) {
                lifecycle?.addObserver(this)
            }

            override fun onResume(owner: LifecycleOwner) {
                preloaded.webView.onResume()
            }

            override fun onPause(owner: LifecycleOwner) {
                preloaded.webView.onPause()
            }

            // Detaching unregisters both roles and destroys the web view, ending this view's page
            // for good.
            override fun onViewDetachedFromWindow(v: View) {
                lifecycle?.removeObserver(this)
                view.removeOnAttachStateChangeListener(this)
                preloaded.webView.destroy()
            }
        })
        return view
    }

    private fun createFreshView(position: Int, parent: ViewGroup): View {
        val item = getItem(position)
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout._nova_instl_html_item,
            parent,
            false
        )

        // The holder's web view is null if construction failed; every later use is skipped in that
        // case.
        val holder = ViewHolder(view)

        holder.webView?.apply {
            // Lets the page start media playback without a user tap.
            settings.mediaPlaybackRequiresUserGesture = false

            val bridge = NovaNativeBridge(this, ad)

            bridge.onAdClickThrough = { url, clickAreaName: String? ->
                this@PageAdapter.onAdClickThrough?.invoke(
                    this,
                    clickAreaName,
                    url.takeIf { item?.useClickUrl == true }
                )
            }
            bridge.close = this@PageAdapter.onAdClose

            // Page scripts reach the bridge under the name novaNativeBridge.
            addJavascriptInterface(bridge, "novaNativeBridge")

            onAdClickThrough =
                { url -> this@PageAdapter.onAdClickThrough?.invoke(this, null, url.takeIf { item?.useClickUrl == true }) }
            onAdClose = { this@PageAdapter.onAdClose?.invoke() }
            onAdFatalError = { reason -> this@PageAdapter.onAdFatalError?.invoke(reason) }
        }

        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener,
            DefaultLifecycleObserver {
            private val lifecycle = (view.context as? ComponentActivity)?.lifecycle

            override fun onViewAttachedToWindow(v: View) {
                // Content loads on attach, not at inflation; because the listener removes itself
                // on detach, this runs at most once per view.
                render(holder, item)
                lifecycle?.addObserver(this)
            }

            override fun onResume(owner: LifecycleOwner) {
                holder.webView?.onResume()
            }

            override fun onPause(owner: LifecycleOwner) {
                holder.webView?.onPause()
            }

            override fun onViewDetachedFromWindow(v: View) {
                lifecycle?.removeObserver(this)
                view.removeOnAttachStateChangeListener(this)
                holder.webView?.destroy()
            }
        })
        return view
    }

    /**
     * A null item shows about:blank. Empty html loads the page URL directly. Otherwise the html is
     * loaded with the URL as its base, so relative references resolve against it.
     */
    fun render(holder: ViewHolder, item: HtmlPage?) {
        holder.webView?.let { webView ->
            if (item == null) {
                webView.loadUrl("about:blank")
            } else {
                if (item.html.isEmpty()) {
                    webView.loadUrl(item.url)
                } else {
                    webView.loadDataWithBaseURL(
                        item.url,
                        item.html,
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
            }
        }
    }

    class ViewHolder(itemView: View) {
        private val container = itemView.findViewById<ViewGroup>(R.id.container)

        /**
         * runCatching turns any exception from building the web view into a null webView instead
         * of a crash.
         */
        val webView = runCatching {
            InterstitialWebView(itemView.context).also {
                container?.addView(it)
            }
        }.getOrNull()
    }
}
