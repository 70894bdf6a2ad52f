/*
 * Provides a base dialog fragment that shows a title-less dialog, inflates the layout its subclass
 * supplies, and sizes the window in onStart. The window is centred on a transparent background,
 * with width and height overrides falling back to MATCH_PARENT and WRAP_CONTENT. For a non-empty
 * getTrackPage, onResume records a page view and onPause reports the time since pageViewTimestamp
 * through RelationLiteTracker. The IO coroutine scope is cancelled in onDestroyView.
 */
package com.taptap.sdk.relation.lite.internal.base

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.LayoutRes
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Abstract base dialog fragment for messenger-related dialogs
 */
abstract class BaseMessengerDialogFragment : DialogFragment() {

    /**
     * This scope runs on the IO dispatcher, so UI work must switch threads. It is never recreated
     * after onDestroyView cancels it.
     */
    protected val lifecycleScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    protected var pageViewTimestamp: Long = 0
        private set

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // A null inflater yields no content view.
        return inflater?.inflate(getLayoutRes(), container, false)
    }

    override fun onResume() {
        super.onResume()
        pageViewTimestamp = TapTime.currentTimeInMillis
        // An empty page name turns off both the page-view and the page-time tracking.
        if (getTrackPage().isNotEmpty() && !isHidden) {
            RelationLiteTracker.pageView(getTrackPage())
        }
    }

    override fun onPause() {
        super.onPause()
        if (pageViewTimestamp > 0 && getTrackPage().isNotEmpty() && !isHidden) {
            // For example, a fragment resumed at 10,000 ms and paused at 12,500 ms reports 2,500
            // ms.
            val duration = TapTime.currentTimeInMillis - pageViewTimestamp
            RelationLiteTracker.pageTime(getTrackPage(), duration)
        }
        // The timestamp is reset on every pause, even when nothing was reported.
        pageViewTimestamp = TapTime.currentTimeInMillis
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.let { window ->
            val attributes = window.attributes
            window.setGravity(Gravity.CENTER)
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // Each override getter is called twice, once for the check and once for the value.
            attributes.height = if (overrideDialogHeight() > 0) {
                overrideDialogHeight()
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
            attributes.width = if (overrideDialogWidth() > 0) {
                overrideDialogWidth()
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            window.attributes = attributes
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        lifecycleScope.cancel()
    }

    @LayoutRes
    protected abstract fun getLayoutRes(): Int
    protected abstract fun getTrackPage(): String

    /**
     * the width of the dialog box; 0 or less falls back to MATCH_PARENT
     */
    open fun overrideDialogWidth(): Int {
        return 0
    }

    /**
     * the height of the dialog box; 0 or less falls back to WRAP_CONTENT
     */
    open fun overrideDialogHeight(): Int {
        return 0
    }

    open fun registerObservers() {

    }
}
