/*
 * Watches one View and sends a single view report to RelationLiteTracker the first time the view
 * is found visible. Callers must poll checkVisibilityAndReport, for example on scroll or layout,
 * because nothing here listens for changes. After a report every check returns false until reset
 * clears both flags.
 */
package com.taptap.sdk.relation.lite.internal.track.tracker

import android.graphics.Rect
import android.view.View

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

class ElementTracker(
    private val element: View,
    private val page: String,
    private val objType: String = "",
    private val ctxMap: MutableMap<String, String> = mutableMapOf(),
    private val extraMap: MutableMap<String, String> = mutableMapOf()
) {
    /**
     * Set before the tracker call and cleared only by reset.
     */
    private var hasReportedExposure = false
    /**
     * A report fires only on a change from not visible to visible, so a view that stays visible is
     * not reported twice.
     */
    private var isViewVisible = false

    fun checkVisibilityAndReport(): Boolean {
        //如果已经上报过曝光了，就不再检查可见性
        if (hasReportedExposure) return false

        val currentlyVisible = isElementVisible()

        if (currentlyVisible && !isViewVisible) {
            isViewVisible = true
            reportElementExposure()
            return true
        } else if (!currentlyVisible && isViewVisible) {
            isViewVisible = false
        }

        return false
    }

    private fun isElementVisible(): Boolean {
        // This fails for a detached view or for one whose own or parent visibility hides it.
        if (!element.isAttachedToWindow || !element.isShown) return false

        val rect = Rect()
        // This returns false when the view is fully clipped or scrolled off screen.
        if (!element.getGlobalVisibleRect(rect)) return false

        //检查元素面积是否大于0
        val width = element.width
        val height = element.height
        // The area comes from the laid-out size, not the visible rect, so a view measured as 0×48
        // counts as not visible.
        val area = width * height

        return area > 0
    }

    private fun reportElementExposure() {
        hasReportedExposure = true
        RelationLiteTracker.view(page, objType, ctxMap, extraMap)
    }

    fun reset() {
        hasReportedExposure = false
        isViewVisible = false
    }

}
