/*
 * Passes a WebView's callbacks on to a list of clients in the order they were added, giving
 * TapWebClock a turn around them. Page start and finish call TapWebClock.install on the view
 * before any client is notified. For request interception, TapWebClock is asked first, then the
 * clients, and the default WebViewClient comes last.
 */
package com.taptap.sdk.components.support.webview.client

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.taptap.sdk.kit.internal.time.TapWebClock

internal class CompositeWebViewClient : WebViewClient() {
    private val clients = mutableListOf<WebViewClient>()
    /**
     * Returns this so calls can be chained. A client added twice is kept twice and gets each
     * callback twice.
     */
    fun add(client: WebViewClient): CompositeWebViewClient {
        clients.add(client)
        return this
    }

    /**
     * Removes only the first entry that is equal to the given client.
     */
    fun remove(client: WebViewClient) {
        clients.remove(client)
    }

    fun clear() {
        clients.clear()
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        TapWebClock.install(view)
        for (client in clients) {
            client.onPageStarted(view, url, favicon)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        TapWebClock.install(view)
        for (client in clients) {
            client.onPageFinished(view, url)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        TapWebClock.intercept(view, url)?.let { return it }
        // The sequence is lazy, so clients after the first one that returns a response are never
        // asked.
        val result = clients.asSequence().mapNotNull { it.shouldInterceptRequest(view, url) }.firstOrNull()
        return result ?: super.shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        TapWebClock.intercept(view, request)?.let { return it }
        val result = clients.asSequence().mapNotNull { it.shouldInterceptRequest(view, request) }.firstOrNull()
        // The first client result goes to injectIntoResponse. If that gives null,
        // rewriteMainDocument is tried before the default handling.
        TapWebClock.injectIntoResponse(request, result)?.let { return it }
        TapWebClock.rewriteMainDocument(request)?.let { return it }
        return super.shouldInterceptRequest(view, request)
    }
}
