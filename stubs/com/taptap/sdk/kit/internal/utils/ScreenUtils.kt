// Stand-in for the game-services SDK core's screen helpers (not the SDK).
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.WindowManager

/** Full display height in px, system bars included. */
@Suppress("DEPRECATION")
fun getScreenHeight(context: Context): Int {
    val metrics = DisplayMetrics()
    context.getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(metrics)
    return metrics.heightPixels
}

/** dp to px. */
fun getDp(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density

@JvmName("getDpOf")
fun Int.getDp(): Float = getDp(this)
