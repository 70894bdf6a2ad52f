/*
 * Reassembles an image that a page sends in several chunks keyed by image id, then writes it to
 * the app's private web_images directory and, on request, copies it into the device picture album.
 * handle decodes each request, and processImageChunk merges it into the imageChunks entry for that
 * id. When the entry is complete, saveImage records the local and album outcomes and sends them
 * back to the page through webviewEmit. The imageChunks map is the only state shared between
 * calls. handle returns success for each chunk it accepts, so the save result reaches the page
 * only through that emitted event.
 */
package com.taptap.sdk.components.support.webview.jsbridge.handler

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.taptap.sdk.components.support.webview.jsbridge.JSContext
import com.taptap.sdk.components.support.webview.jsbridge.JSHandler
import com.taptap.sdk.components.support.webview.jsbridge.data.request.ImageChunk
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.request.SaveImageRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.ImageSaveStatusData
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.kit.internal.json.TapJson

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class SaveImageHandler(
    override val action: String,
    override val context: Context
) : JSHandler {

    /**
     * Partial images by imageId; an entry lives from the first chunk of an id until a chunk
     * completes it.
     */
    private val imageChunks = mutableMapOf<String, ImageChunk>()

    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val saveImageRequest = TapJson.json.decodeFromString<SaveImageRequest>(request.data)
        val jsContext = request.jsContext
        processImageChunk(jsContext, saveImageRequest)
        return JS2NativeResponse(success = true)
    }

    private suspend fun processImageChunk(
        jsContext: JSContext,
        request: SaveImageRequest
    ) = withContext(Dispatchers.IO) {
        val imageId = request.imageId
        // Only the first chunk's totalChunks, mimeType and saveAlbum are kept; later chunks for
        // the same id reuse that entry.
        var imageData = imageChunks[imageId] ?: ImageChunk(
            totalChunks = request.totalChunks,
            contentType = request.mimeType,
            saveAlbum = request.saveAlbum
        ).also {
            imageChunks[imageId] = it
        }
        // Merge the chunk carried by this request into the accumulated image
        imageData = imageData.reduce { it.putChunk(request.chunkIndex, request.chunkData) }
        imageChunks[imageId] = imageData
        if (imageData.isComplete()) {
            // The file is written and the page notified only once every chunk has arrived; the
            // entry goes, so a later image under the same id starts afresh.
            imageChunks.remove(imageId)
            val outputFile = createImageFile(context, imageId, request.fileExtension)
            val data = saveImage(
                imageData,
                outputFile = outputFile,
                imageId = imageId
            )
            // The status data is JSON-encoded and placed inside single quotes, so the page
            // receives it as a string argument to notifyImageSaveStatusChanged.
            val result = String.format(
                "javascript:webviewEmit('notifyImageSaveStatusChanged','%s');",
                Json.encodeToString(data)
            )
            jsContext.evaluateJavascript(result)
        }
    }

    private fun saveImage(
        record: ImageChunk,
        outputFile: File,
        imageId: String
    ): ImageSaveStatusData {
        // albumStatus is only assigned when saveAlbum is true; otherwise it keeps the value the
        // constructor gives it, so a skipped album save can differ from a failed one.
        var result = ImageSaveStatusData(
            imageId = imageId
        )
        try {
            record.decodeToFile(outputFile)
            result = result.copy(localStatus = true)
        } catch (e: Exception) {
            result = result.copy(localStatus = false)
        }
        // The album copy runs when saveAlbum is set; it fails when the local file was not written.
        if (record.saveAlbum) {
            try {
                check(result.localStatus == true) { "image not saved locally" }
                saveToAlbum(context, outputFile, record.contentType)
                result = result.copy(albumStatus = true)
            } catch (e: Exception) {
                result = result.copy(albumStatus = false)
            }
        }
        return result
    }

    /**
     * Builds web_images/<imageId>.<extension> in private app storage. The canonical-path check
     * rejects ids or extensions that resolve outside that directory: an id of "../x" gives a
     * canonical path that no longer starts with the directory plus a separator. The resulting
     * exception leaves handle after the map entry has already been removed.
     */
    private fun createImageFile(context: Context, imageId: String, fileExtension: String): File {
        val imageDir = context.getDir("web_images", Context.MODE_PRIVATE)
        if (!imageDir.exists()) {
            imageDir.mkdirs()
        }
        val imageFile = File(imageDir, "$imageId.${fileExtension}")
        val basePath = imageDir.canonicalPath
        if (!imageFile.canonicalPath.startsWith(basePath + File.separator)) {
            throw IllegalArgumentException("invalid image file name")
        }
        return imageFile
    }

    private fun saveToAlbum(context: Context, imageFile: File, mimeType: String) {
        // Android 10 (Q) and later write through MediaStore; older versions copy into the public
        // Pictures directory and request a media scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToAlbumAndroidQAbove(context, imageFile, mimeType)
        } else {
            saveToAlbumLegacy(context, imageFile)
        }
    }

    private fun saveToAlbumAndroidQAbove(context: Context, imageFile: File, mimeType: String) {
        // The display name uses the current time, so saving the same id again makes a separate
        // album entry rather than replacing one.
        val displayName = "TapSDK_${System.currentTimeMillis()}.${imageFile.extension}"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            // IS_PENDING 1 hides the new entry from other apps until the bytes are written and the
            // update below clears it.
            put(MediaStore.Images.Media.IS_PENDING, 1)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TapSDK")
        }
        val resolver = context.contentResolver
        // Each failure throws, so the caller reports the album save as failed.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("album entry not created")

        try {
            resolver.openOutputStream(uri)?.use { outputStream ->
                FileInputStream(imageFile).use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: Exception) {
            // The partly written entry is deleted before rethrowing, so a failed copy leaves no
            // pending item in the album.
            resolver.delete(uri, null, null)
            throw e
        }

        try {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    private fun saveToAlbumLegacy(context: Context, imageFile: File) {
        val publicDir =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TapSDK")
        if (!publicDir.exists()) {
            publicDir.mkdirs()
        }

        val publicFile = File(publicDir, "TapSDK_${System.currentTimeMillis()}.${imageFile.extension}")

        // A failed copy throws to the caller; only a failed scan is swallowed.
        imageFile.copyTo(publicFile, overwrite = true)
        try {
            mediaScan(context, publicFile.absolutePath)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Broadcasts a scan request for the copied file so that, on pre-Q devices, the media store
     * indexes it.
     */
    private fun mediaScan(context: Context, path: String) {
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
            data = Uri.fromFile(File(path))
        }
        context.sendBroadcast(intent)
    }
}
