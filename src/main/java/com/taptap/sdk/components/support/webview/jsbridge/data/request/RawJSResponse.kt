package com.taptap.sdk.components.support.webview.jsbridge.data.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The page's notice() argument: the handler to call and its data.
 */
@Serializable
data class RawJSResponse(
    val handlerName: String,
    val data: JsonElement? = null
)
