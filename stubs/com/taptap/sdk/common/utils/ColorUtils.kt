// Stand-in for the game-services SDK core's colour helpers (not the SDK).
package com.taptap.sdk.common.utils

import android.graphics.Color

object ColorUtils {

    /** "RRGGBB" or "AARRGGBB" (no '#') to a colour int. Throws IllegalArgumentException on bad input. */
    fun parseColor(color: String): Int = Color.parseColor("#$color")
}
