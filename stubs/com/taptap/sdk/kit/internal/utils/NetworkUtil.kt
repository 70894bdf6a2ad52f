// Stand-in for the game-services SDK core's network check (not the SDK).
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {

    /** False only when the system says there is no connected network; true when that cannot be told. */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean = runCatching {
        val cm = context?.getSystemService(ConnectivityManager::class.java)
        cm == null || cm.activeNetworkInfo?.isConnected == true
    }.getOrDefault(true)
}
