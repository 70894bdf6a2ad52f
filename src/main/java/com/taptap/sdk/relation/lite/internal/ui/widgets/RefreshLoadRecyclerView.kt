/*
 * A RecyclerView that calls onRefresh when the user drags down while the first item is fully
 * visible. It calls onLoadMore when scrolling reaches the end of the adapter. After each callback
 * fires, isRefreshing or isLoading blocks it from firing again until the owner calls finishRefresh
 * or finishLoadMore. Both actions start disabled until setActionEnable turns them on.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.taptap.sdk.androidx.recyclerview.widget.LinearLayoutManager
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView

internal class RefreshLoadRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var lastY = 0F
    private val touchSlop: Int
    private var isLoading = false
    private var isRefreshing = false
    private var isLoadMoreEnable = false
    private var isRefreshEnable = false
    private var hasMore = true

    var onRefresh: (() -> Unit)? = null
    var onLoadMore: (() -> Unit)? = null

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!hasMore || isLoading) {
                    return
                }
                // Requires a LinearLayoutManager, since any other manager makes this cast throw.
                // Example: 10 attached children starting at position 40, with 50 items, gives 10 +
                // 40 = 50 >= 50, so load more fires.
                val manager = layoutManager as LinearLayoutManager
                val childCount = manager.childCount
                val itemCount = manager.itemCount
                if (childCount + manager.findFirstVisibleItemPosition() >= itemCount) {
                    triggerLoadMore()
                }
            }
        })
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                // A downward drag makes e.y - lastY positive. With a slop of 8, a down at y=100
                // followed by a move to y=109 triggers the refresh. Returning true consumes that
                // move, so the list does not scroll with it.
                if (!isRefreshing && canPullToRefresh() && isRefreshEnable && e.y - lastY > touchSlop) {
                    triggerRefresh()
                    return true
                }
            }
        }
        return super.onTouchEvent(e)
    }

    private fun canPullToRefresh(): Boolean {
        return (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 0
    }

    private fun triggerLoadMore() {
        if (isLoading || !isLoadMoreEnable) {
            return
        }
        isLoading = true
        onLoadMore?.invoke()
    }

    private fun triggerRefresh() {
        if (isRefreshing) {
            return
        }
        isRefreshing = true
        onRefresh?.invoke()
    }

    /**
     * Both parameters default to false, so leaving out an argument disables that action.
     */
    fun setActionEnable(loadMoreEnable: Boolean = false, refreshEnable: Boolean = false) {
        isLoadMoreEnable = loadMoreEnable
        isRefreshEnable = refreshEnable
    }

    fun finishRefresh() {
        isRefreshing = false
    }

    /**
     * Passing false stops onScrolled from requesting more pages until a later call passes true.
     */
    fun finishLoadMore(hasMore: Boolean) {
        isLoading = false
        this.hasMore = hasMore
    }

}
