/*
 * Connects WebView navigation events to three optional callbacks from the host: page start, page
 * finish and main-frame load errors. Each lifecycle override calls the superclass first and then
 * invokes its callback if one was given. HTTP and HTTPS link navigations are loaded back into the
 * same WebView.
 */
package com.alrorix.web

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class AppWebViewClient(
    private val onPageStarted: (() -> Unit)? = null,
    private val onPageFinished: (() -> Unit)? = null,
    private val onReceivedError: (() -> Unit)? = null
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL returns false, which leaves the navigation to the WebView.
        val url = request?.url?.toString() ?: return false
        // Returning true after loadUrl marks the navigation as handled here; any other scheme, or
        // a null view, returns false so the WebView applies its default handling.
        return if (view != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            view.loadUrl(url)
            true
        } else {
            false
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onPageStarted?.invoke()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageFinished?.invoke()
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Failures of subresources such as images or scripts are ignored, so only a failed page
        // load reaches the callback.
        if (request?.isForMainFrame == true) {
            onReceivedError?.invoke()
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // Reject pages whose certificate cannot be verified
        handler?.cancel()
    }
}
