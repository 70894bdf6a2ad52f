/*
 * Base RecyclerView adapter that keeps its items in dataList and reports each item's exposure
 * once. setData replaces the list and sends a full change notification. While the adapter is
 * attached, a registered observer turns that notification into a call to exposure, which calls
 * onExposure on each item not yet in exposedList. resetExposure lets items report again on the
 * next pass.
 */
package com.taptap.sdk.profile.support.internal.adapter

import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.profile.support.internal.adapter.items.UserProfileItem

abstract class CustomAdapter<DATA : UserProfileItem, VH : CustomViewHolder> :
    RecyclerView.Adapter<VH>() {

    private var bindingRecyclerView: RecyclerView? = null

    /**
     * @return A mutable data list.
     */
    protected val dataList: MutableList<DATA> = mutableListOf()

    /**
     * Items already reported, matched with contains, so the equality of UserProfileItem decides
     * what counts as seen; equal items in dataList report only once.
     */
    private val exposedList: MutableList<DATA> = mutableListOf()

    private val dataSetObserver: RecyclerView.AdapterDataObserver =
        object : RecyclerView.AdapterDataObserver() {
            // Only a full notifyDataSetChanged reaches this; range notifications such as
            // notifyItemInserted are not handled by this observer.
            override fun onChanged() {
                exposure()
            }
        }

    fun setData(data: List<DATA>) {
        dataList.clear()
        dataList.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * The observer is registered only here, so data set before attaching is reported on the next
     * full change or explicit exposure call.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        bindingRecyclerView = recyclerView
        registerAdapterDataObserver(dataSetObserver)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        bindingRecyclerView = null
        unregisterAdapterDataObserver(dataSetObserver)
    }

    /**
     * Call this method to trigger a exposure event when user
     * scrolled or list changed.
     */
    fun exposure() {
        // Every item in dataList is reported, whether it is on screen or not.
        dataList.forEach { data ->
            if (!exposedList.contains(data)) {
                data.onExposure()
                exposedList.add(data)
            }
        }
    }

    fun resetExposure() {
        exposedList.clear()
    }

    abstract override fun getItemViewType(position: Int): Int
}
