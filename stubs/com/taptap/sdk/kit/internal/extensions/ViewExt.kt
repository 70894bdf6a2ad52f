// Stand-in for the game-services SDK core's view extensions (not the SDK).
package com.taptap.sdk.kit.internal.extensions

import android.content.res.Resources
import android.graphics.Outline
import android.os.SystemClock
import android.view.View
import android.view.ViewOutlineProvider
import androidx.annotation.ColorRes
import com.taptap.sdk.kit.internal.TapTapKit

private const val DEBOUNCE_MILLIS = 500L

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.isVisible(): Boolean = visibility == View.VISIBLE

/** dp to px. */
fun toPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

@JvmName("toPxOf")
fun Float.toPx(): Int = toPx(this)

/** Like setOnClickListener, but a tap within [DEBOUNCE_MILLIS] of the last handled one is ignored. */
fun View.setDebounceClickListener(block: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener { v ->
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < DEBOUNCE_MILLIS) return@setOnClickListener
        lastClick = now
        block(v)
    }
}

/** Clips the view to an oval the size of the view. */
fun View.applyCircleOutline() {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setOval(0, 0, view.width, view.height)
        }
    }
    clipToOutline = true
}

fun getColorRes(@ColorRes id: Int): Int = TapTapKit.context.getColor(id)
