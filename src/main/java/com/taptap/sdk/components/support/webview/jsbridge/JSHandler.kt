/*
 * Defines a native handler for one page action; the bridge looks it up by action, awaits handle,
 * and turns any throw into an error response.
 */
package com.taptap.sdk.components.support.webview.jsbridge

import android.content.Context
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse

/**
 * Answers the page's calls for one action name. Registered with DefaultJSBridgeManager.
 */
interface JSHandler {
    val action: String
    val context: Context

    suspend fun handle(request: JS2NativeRequest): JS2NativeResponse
}
