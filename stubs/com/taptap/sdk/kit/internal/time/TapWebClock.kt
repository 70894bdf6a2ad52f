// Stand-in for the game-services SDK core's web-page clock hooks (not the SDK): with the device clock as the
// SDK clock there is nothing to correct, so every hook passes through.
package com.taptap.sdk.kit.internal.time

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

object TapWebClock {

    fun install(view: WebView?) {}

    fun intercept(view: WebView?, url: String?): WebResourceResponse? = null

    fun intercept(view: WebView?, request: WebResourceRequest?): WebResourceResponse? = null

    /** Returns [resp] unchanged. */
    fun injectIntoResponse(request: WebResourceRequest?, resp: WebResourceResponse?): WebResourceResponse? = resp

    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? = null
}
