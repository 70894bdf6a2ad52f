/*
 * Implements JSContext for one WebView so that handlers on any thread can run script in it.
 */
package com.taptap.sdk.components.support.webview.jsbridge

import android.webkit.WebView

/**
 * Runs scripts in the given WebView. A WebView may only be used on its UI thread, so the script
 * is posted there.
 */
class DefaultWebViewContext(private val webView: WebView) : JSContext {
    override fun evaluateJavascript(script: String) {
        // The null callback discards the script's result, and this call returns before the script
        // runs.
        webView.post { webView.evaluateJavascript(script, null) }
    }
}
