/*
 * Base for messenger fragments. It inflates layoutRes, keeps a main-thread coroutine scope alive
 * until onDestroy, and times page visits. onResume stamps the start time and logs a page view, and
 * onPause logs the elapsed time and clears the stamp. Both log only for a non-empty trackPage on a
 * fragment that is not hidden.
 */
package com.taptap.sdk.relation.lite.internal.base

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Abstract base fragment for the messenger pages: inflates layoutRes and reports page view and
 * page time for trackPage, with trackCtxMap as ctx.
 */
abstract class BaseMessengerFragment : Fragment() {

    /**
     * Main.immediate: collectors touch views, and they subscribe at once when launched from the
     * main thread, so an emission right after launch is not missed. Cancelled in onDestroy.
     */
    protected val lifecycleScope: CoroutineScope =
        CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    /**
     * Subclasses fill this map; each event gets a copy, so later changes do not alter events
     * already sent.
     */
    protected val trackCtxMap: MutableMap<String, String> = mutableMapOf()

    /**
     * 0 means no visit is being timed; onResume sets it and onPause clears it.
     */
    private var pageViewTimestamp: Long = 0
    /**
     * Starts at 0, so isFirstShown is also true before the first onResume.
     */
    private var resumeCount = 0

    @get:LayoutRes
    protected abstract val layoutRes: Int

    /**
     * An empty page skips page tracking.
     */
    open val trackPage: String = ""

    /**
     * Looked up from the host activity on each read, so it needs the fragment to be attached.
     */
    protected val imeService: InputMethodManager
        get() = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself.
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Counted before subclasses read isFirstShown() after super.onResume().
        resumeCount++
        pageViewTimestamp = TapTime.currentTimeInMillis
        if (trackPage.isNotEmpty() && !isHidden) {
            RelationLiteTracker.pageView(trackPage, trackCtxMap.toMutableMap())
        }
    }

    override fun onPause() {
        super.onPause()
        if (pageViewTimestamp > 0 && trackPage.isNotEmpty() && !isHidden) {
            // For example, a page resumed at 10000 ms and paused at 13500 ms logs 3500 ms.
            RelationLiteTracker.pageTime(
                trackPage,
                TapTime.currentTimeInMillis - pageViewTimestamp,
                trackCtxMap.toMutableMap()
            )
        }
        pageViewTimestamp = 0
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
    }

    /**
     * True only while the page is resumed for the first time.
     */
    protected fun isFirstShown(): Boolean = resumeCount <= 1
}
