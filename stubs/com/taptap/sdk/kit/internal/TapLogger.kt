// Stand-in for the game-services SDK core's loggers (not the SDK): plain android.util.Log output.
package com.taptap.sdk.kit.internal

import android.util.Log

private const val TAG = "TapSdk"

object TapLogger {

    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e(tag, message.orEmpty(), throwable)
    }
}

fun logInfo(message: String) {
    Log.i(TAG, message)
}
