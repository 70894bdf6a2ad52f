/*
 * Decouples handlers from the view that runs their script.
 */
package com.taptap.sdk.components.support.webview.jsbridge

/**
 * The page side of the bridge: handlers run scripts in the page through it, from any thread.
 */
interface JSContext {
    fun evaluateJavascript(script: String)
}
