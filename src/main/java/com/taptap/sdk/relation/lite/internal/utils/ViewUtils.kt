/*
 * Widens a view's tappable area by giving its parent a TouchDelegate built from the view's hit
 * rectangle grown by the given margins.
 */
package com.taptap.sdk.relation.lite.internal.utils

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup

object ViewUtils {
    fun View.expandTouchArea(left: Int, top: Int, right: Int, bottom: Int) {
        val parentView = parent as? ViewGroup
        parentView?.post {
            val rect = Rect()
            this.getHitRect(rect)

            // Each margin pushes its edge outward, so a hit rect of (10,10)-(50,50) with all
            // margins 8 becomes (2,2)-(58,58).
            rect.left -= left
            rect.top -= top
            rect.right += right
            rect.bottom += bottom

            val touchDelegate = TouchDelegate(rect, this)

            if (this.parent is View) {
                (this.parent as View).touchDelegate = touchDelegate
            }
        }
    }
}
