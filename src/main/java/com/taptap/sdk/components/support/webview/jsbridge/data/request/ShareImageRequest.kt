package com.taptap.sdk.components.support.webview.jsbridge.data.request

import kotlinx.serialization.Serializable

/**
 * An image the page shares, as base64 (a data URI prefix is allowed).
 */
@Serializable
data class ShareImageRequest(
    val base64Image: String? = null,
    val fileExtension: String
)
