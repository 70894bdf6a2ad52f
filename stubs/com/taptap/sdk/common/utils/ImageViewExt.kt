// Stand-in for the game-services SDK core's image extensions (not the SDK).
package com.taptap.sdk.common.utils

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.widget.ImageView

/** Lays a top-to-bottom gradient, from transparent to [color], over the current image. */
fun ImageView.addGradientOverlay(color: Int) {
    val overlay = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(color and 0x00FFFFFF, color)
    )
    val layers: Array<Drawable> = drawable?.let { arrayOf(it, overlay) } ?: arrayOf(overlay)
    setImageDrawable(LayerDrawable(layers))
}
