// Stand-in for the game-services SDK core's common extensions (not the SDK): session ids, orientation,
// toasts and the server base URL.
package com.taptap.sdk.kit.internal.extensions

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID

/** Base URL of the game-services server. Tests point it at a local server. */
var baseUrl: String = "http://127.0.0.1:8790"

fun generateSessionId(): String = UUID.randomUUID().toString()

/** False when there is no context yet. */
fun isLandscape(): Boolean = runCatching {
    TapTapKit.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}.getOrDefault(false)

/** Shows [msg] as a short toast on the main thread; callable from any thread. Null or empty shows nothing. */
fun showToast(msg: String?) {
    if (msg.isNullOrEmpty()) return
    Handler(Looper.getMainLooper()).post {
        runCatching { Toast.makeText(TapTapKit.context, msg, Toast.LENGTH_SHORT).show() }
    }
}

@JvmName("showToastOf")
fun String?.showToast() = showToast(this)
