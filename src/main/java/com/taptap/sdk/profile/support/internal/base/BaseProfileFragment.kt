/*
 * Records page exposure and browsing time for profile fragments. A page_view event is sent once
 * per exposure: first when the view is created, and again each time the fragment becomes visible.
 * Visibility means resumed and not hidden, and it is recomputed on resume, pause and hide changes.
 * When a visible page becomes not visible, or its view is destroyed, a pageTime event reports the
 * elapsed milliseconds. Subclasses name the page and may add context entries that both events
 * carry.
 */
package com.taptap.sdk.profile.support.internal.base

import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.View
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent

abstract class BaseProfileFragment : Fragment() {

    companion object {
        private const val TAG = "BaseProfileFragment"
    }

    private var hasExposed = false
    private var pageVisible = false
    private var pageStartTime: Long = 0
    /**
     * Copied into the ctx of every page_view and pageTime event at the moment each event is built.
     * Entries added later reach only later events.
     */
    protected val trackCtxMap = mutableMapOf<String, String>()

    abstract fun getTrackPage(): String

    val isPageExposed: Boolean
        get() = hasExposed

    val isPageVisible: Boolean
        get() = pageVisible

    private var isFirstShown = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recordPageExposure()
    }

    override fun onResume() {
        super.onResume()
        updateVisibilityState()
    }

    override fun onPause() {
        super.onPause()
        updateVisibilityState()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(TAG, "onHiddenChanged: hidden = $hidden")
        updateVisibilityState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        reportBrowsingDuration()
    }

    private fun updateVisibilityState() {
        // Example: a fragment that is resumed but hidden gives false. Switching away from its tab
        // therefore ends the timing run, just as a pause does.
        val newVisible = isResumed && !isHidden
        if (pageVisible != newVisible) {
            pageVisible = newVisible
            if (pageVisible) {
                startBrowsingTime()
                // The first showing is skipped because onViewCreated has already recorded
                // exposure. Later showings record it again, which works only because
                // reportBrowsingDuration cleared hasExposed.
                if (!isFirstShown) {
                    recordPageExposure()
                }
            } else {
                reportBrowsingDuration()
                // From this point on, both events carry is_resume = 1.
                isFirstShown = false
            }
        }
    }

    private fun recordPageExposure() {
        if (!hasExposed) {
            hasExposed = true

            if (getTrackPage().isNotEmpty()) {
                val pageViewEventBuilder = DefaultTrackEvent.Builder("page_view")
                    .page(getTrackPage())
                for ((k, v) in trackCtxMap) {
                    pageViewEventBuilder.putCtx(k, v)
                }
                pageViewEventBuilder.putCtx("is_resume", if (isFirstShown) "0" else "1")
                pageViewEventBuilder.build().submit()
            }
            onPageExposure()
        }
    }

    private fun startBrowsingTime() {
        pageStartTime = System.currentTimeMillis()
    }

    private fun reportBrowsingDuration() {
        // Zero means no timing run is open. So a pause followed by onDestroyView reports the
        // duration only once.
        if (pageStartTime > 0) {
            val duration = System.currentTimeMillis() - pageStartTime
            if (getTrackPage().isNotEmpty()) {
                val durationEventBuilder = DefaultTrackEvent.Builder("pageTime")
                    .page(getTrackPage())
                for ((k, v) in trackCtxMap) {
                    durationEventBuilder.putCtx(k, v)
                }
                durationEventBuilder.putArgs("page_duration", duration.toString())
                durationEventBuilder.putCtx("is_resume", if (isFirstShown) "0" else "1")
                durationEventBuilder.build().submit()
                onResetExposure()
                // The flag is reset only when a page name exists. With an empty name it stays set,
                // and later showings record no exposure.
                hasExposed = false
            }
            pageStartTime = 0
        }
    }

    protected open fun onPageExposure() {
    }

    protected open fun onResetExposure() {
    }

}
