/*
 * Routes WebView events to MraidController. URLs with the mraid scheme are parsed into commands.
 * Navigations that come from a user gesture and are not redirects become Open commands. A finished
 * page starts the ready sequence. Any request whose last path segment is mraid.js is answered with
 * script text from MraidJsProvider. Load errors in the main frame and loss of the renderer are
 * reported as fatal errors with short reason strings.
 */
package com.almevia.android.ads.internal.rendering.mraid

import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.almevia.android.ads.internal.BaseWebViewClient
import com.almevia.android.ads.internal.rendering.mraid.data.MraidCommand
import com.almevia.android.ads.internal.rendering.mraid.data.MraidJsProvider
import com.almevia.android.ads.internal.rendering.mraid.data.toCommand
import com.almevia.android.ads.internal.rendering.mraid.data.toMraidMessage

internal class MraidWebViewClient(private val controller: MraidController) : BaseWebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request gives a null scheme and falls to the else branch.
        when (request?.url?.scheme) {
            "mraid" -> {
                request.url?.toMraidMessage()?.let { mraidMessage ->
                    controller.handleMraidCommand(mraidMessage.toCommand())
                }
                // An mraid URL is consumed even when it cannot be parsed, so the WebView never
                // navigates to it.
                return true
            }
            else -> {
                // Null requests, redirects and navigations without a gesture go to the base class;
                // the rest are blocked here and handed over as Open commands.
                if (request == null || request.isRedirect || !request.hasGesture()) {
                    return super.shouldOverrideUrlLoading(view, request)
                } else {
                    controller.handleMraidCommand(MraidCommand.Open(request.url.toString()))
                    return true
                }
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        controller.handlePageFinished()
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Only the last path segment is compared, so a path such as /lib/mraid.js on any host gets
        // the local script.
        if (view != null && request?.url?.lastPathSegment == "mraid.js") {
            val js = MraidJsProvider.getMraidJsSource(view.context)
            // The script string is served as UTF-8 bytes with a JavaScript MIME type.
            return WebResourceResponse(
                "application/javascript",
                "utf-8",
                js.byteInputStream(Charsets.UTF_8)
            )
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only main-frame errors are treated as fatal.
        if (request != null && request.isForMainFrame) {
            val code = error?.errorCode
            // ERROR_TIMEOUT gives "main_frame_network_error:timeout", an unlisted code such as -42
            // gives "unknown_-42", and a null error gives "unknown".
            val reason = when (code) {
                WebViewClient.ERROR_AUTHENTICATION -> "authentication"
                WebViewClient.ERROR_BAD_URL -> "bad_url"
                WebViewClient.ERROR_CONNECT -> "connect"
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "failed_ssl_handshake"
                WebViewClient.ERROR_FILE -> "file"
                WebViewClient.ERROR_FILE_NOT_FOUND -> "file_not_found"
                WebViewClient.ERROR_HOST_LOOKUP -> "host_lookup"
                WebViewClient.ERROR_IO -> "io"
                WebViewClient.ERROR_PROXY_AUTHENTICATION -> "proxy_authentication"
                WebViewClient.ERROR_REDIRECT_LOOP -> "redirect_loop"
                WebViewClient.ERROR_TIMEOUT -> "timeout"
                WebViewClient.ERROR_TOO_MANY_REQUESTS -> "too_many_requests"
                WebViewClient.ERROR_UNKNOWN -> "unknown"
                WebViewClient.ERROR_UNSAFE_RESOURCE -> "unsafe_resource"
                WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> "unsupported_auth_scheme"
                WebViewClient.ERROR_UNSUPPORTED_SCHEME -> "unsupported_scheme"
                null -> "unknown"
                else -> "unknown_$code"
            }
            controller.handleFatalError("main_frame_network_error:$reason")
        } else {
            // Errors in subresources and subframes go to the base class and are not reported as
            // fatal.
            super.onReceivedError(view, request, error)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // A null detail gives renderer_gone_unknown, a crash gives renderer_crash, and any other
        // loss gives renderer_killed.
        val reason = when {
            detail == null -> "renderer_gone_unknown"
            detail.didCrash() -> "renderer_crash"
            else -> "renderer_killed"
        }
        controller.handleFatalError(reason)
        // The return value comes from BaseWebViewClient; by the platform contract, false makes the
        // system end the app's process as well.
        return super.onRenderProcessGone(view, detail)
    }
}
