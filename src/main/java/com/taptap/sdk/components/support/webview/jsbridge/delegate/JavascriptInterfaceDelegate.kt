/*
 * Receives calls from page JavaScript, decodes the JSON string into a handler name and data, and
 * wraps them with the WebView as a request for the shared bridge manager. The data string of the
 * manager's response is returned to the page; any failure in parsing or execution is logged and
 * returns null.
 */
package com.taptap.sdk.components.support.webview.jsbridge.delegate

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.taptap.sdk.components.support.webview.jsbridge.DefaultJSBridgeManager
import com.taptap.sdk.components.support.webview.jsbridge.DefaultWebViewContext
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.request.RawJSResponse
import com.taptap.sdk.kit.internal.json.TapJson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString

internal class JavascriptInterfaceDelegate(
    private val webView: WebView
) {
    private val jsBridgeManager = DefaultJSBridgeManager.instance

    @JavascriptInterface
    fun notice(params: String?): String? {
        return try {
            val rawJSResponse = params?.let { TapJson.json.decodeFromString<RawJSResponse>(it) }
                ?: throw IllegalStateException("parse raw js response failed, params: $params")
            val request = JS2NativeRequest(
                jsContext = DefaultWebViewContext(webView),
                action = rawJSResponse.handlerName,
                data = rawJSResponse.data?.toString() ?: "{}"
            )
            // runBlocking holds the calling thread until execute returns, because a
            // JavascriptInterface method must hand its value back synchronously; the IO dispatcher
            // runs the work itself.
            val response = runBlocking(Dispatchers.IO) {
                jsBridgeManager.execute(request)
            }
            return response.data
        } catch (t: Throwable) {
            Log.e("JavascriptInterface", "notice failed", t)
            null
        }
    }
}
