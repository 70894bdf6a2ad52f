/*
 * Collects the base64 chunks of one image by index and, once every index is present, joins them
 * and decodes them into a file. putChunk returns an updated copy, so callers must keep the
 * returned value.
 */
package com.taptap.sdk.components.support.webview.jsbridge.data.request

import android.util.Base64
import java.io.File

/**
 * The chunks received so far for one image. Immutable: putChunk returns a new value.
 */
data class ImageChunk(
    val totalChunks: Int,
    val contentType: String,
    val saveAlbum: Boolean,
    private val chunks: Map<Int, String> = emptyMap()
) {
    fun reduce(block: (ImageChunk) -> ImageChunk): ImageChunk = block(this)

    /**
     * A chunk sent again for the same index replaces the earlier one.
     */
    fun putChunk(index: Int, data: String): ImageChunk = copy(chunks = chunks + (index to data))

    /**
     * True only when every index from 0 to totalChunks - 1 is present; indexes outside that range
     * are stored but ignored, and a totalChunks of 0 counts as complete.
     */
    fun isComplete(): Boolean = (0 until totalChunks).all { it in chunks }

    /**
     * Joins the chunks in index order and decodes them as one base64 text, so chunk boundaries
     * need not fall on 4-character groups. Throws if a chunk is missing or the data is not base64.
     */
    fun decodeToFile(file: File) {
        check(isComplete()) { "image is incomplete" }
        // Order comes from the index, not from arrival: if chunk 1 arrives before chunk 0, the
        // text still joins as chunk 0 then chunk 1.
        val joined = (0 until totalChunks).joinToString("") { chunks.getValue(it) }
        // The pattern is anchored to the start, so a data URI prefix is removed only from the
        // front of chunk 0.
        val base64 = joined.replace(Regex("^data:[^,]*;base64,"), "")
        file.writeBytes(Base64.decode(base64, Base64.DEFAULT))
    }
}
