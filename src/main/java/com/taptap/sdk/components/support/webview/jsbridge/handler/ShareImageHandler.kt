package com.taptap.sdk.components.support.webview.jsbridge.handler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.taptap.sdk.components.support.webview.jsbridge.JSHandler
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.request.ShareImageRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * Saves an image sent from the web page as a file and passes its absolute path to callback.
 */
class ShareImageHandler(
    override val action: String,
    override val context: Context,
    private val callback: (String) -> Unit
) : JSHandler {

    /**
     * A null base64Image throws. Data that does not decode to an image writes no file and skips
     * the callback, yet still answers success.
     */
    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val imageData = TapJson.json.decodeFromString<ShareImageRequest>(request.data)
        val base64Image = imageData.base64Image ?: error("base64 image is null")
        convertBase64ToBitmap(base64Image)?.let { bitmap ->
            val imageFile = saveImageToInternalStorage(bitmap, imageData.fileExtension)
            // Only the callback runs on the IO dispatcher. Decoding and saving run on the caller's
            // dispatcher.
            withContext(Dispatchers.IO) {
                callback(imageFile.absolutePath)
            }
        }
        return JS2NativeResponse(true)
    }

    private fun convertBase64ToBitmap(base64Data: String): Bitmap? {
        return try {
            // Strips a data URI prefix such as "data:image/png;base64,". Plain base64 passes
            // through unchanged.
            val base64String = base64Data.replace(Regex("data:image/\\w+;base64,"), "")
            val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
            // Returns null for bytes that are not a decodable image. Bad base64 throws instead,
            // and the catch turns that into null.
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            Log.e(TAG, "Base64转Bitmap失败", e)
            null
        }
    }

    private fun saveImageToInternalStorage(
        bitmap: Bitmap,
        imageSuffix: String
    ): File {
        val imageDirectory = File(context.filesDir, IMAGE_DIR)
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs()
        }
        // The time has one-second resolution; createTempFile adds a number that no other file in
        // the folder has, so two saves in the same second write to files of their own.
        val fileName = IMAGE_PREFIX +
                SimpleDateFormat("yyyyMMdd_HHmmss_", Locale.getDefault()).format(Date())
        val imageFile = File.createTempFile(fileName, ".$imageSuffix", imageDirectory)
        // The extension comes from the request. A suffix containing path separators could resolve
        // outside imageDirectory: createTempFile refuses such a name, and this throws
        // IllegalArgumentException for any that gets through instead of writing there.
        require(imageFile.canonicalFile.parentFile == imageDirectory.canonicalFile) {
            "invalid image file extension"
        }
        // Pixels are always JPEG-encoded; the extension only changes the name.
        FileOutputStream(imageFile).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, stream)
            stream.flush()
        }
        return imageFile
    }

    companion object {
        private const val TAG = "ShareImageHandler"
        private const val IMAGE_DIR = "shared_images" // Internal storage子目录
        private const val IMAGE_PREFIX = "IMG_"
        private const val IMAGE_QUALITY = 100
    }
}
