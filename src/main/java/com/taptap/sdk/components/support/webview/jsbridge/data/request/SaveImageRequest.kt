package com.taptap.sdk.components.support.webview.jsbridge.data.request

import kotlinx.serialization.Serializable

/**
 * One base64 chunk of an image the page asks to save. Chunks of one image share imageId.
 */
@Serializable
data class SaveImageRequest(
    val imageId: String,
    val totalChunks: Int,
    val chunkIndex: Int,
    val chunkData: String,
    val mimeType: String,
    val fileExtension: String,
    val saveAlbum: Boolean
)
