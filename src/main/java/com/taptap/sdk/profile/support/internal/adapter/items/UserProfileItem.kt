/*
 * Defines the contract between profile rows and the adapter: a view type that chooses the layout
 * and holder, a bind step, and an optional exposure hook whose default does nothing.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder

/**
 * One row of the profile card. getViewType picks the layout and holder in UserProfileAdapter.
 * Items are compared with equals when exposure is reported, so implementations are data classes.
 */
interface UserProfileItem {
    fun getViewType(): Int

    /**
     * Receives the holder created for getViewType; implementations cast it and ignore any other
     * type.
     */
    fun bind(holder: CustomViewHolder)

    /**
     * Called once per showing of the page when the item is first reported. Rows without a
     * tracked control report nothing.
     */
    fun onExposure() {}
}
