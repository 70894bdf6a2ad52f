/*
 * Supplies one leaderboard row for the user profile list. It holds a leaderboard name, a rank text
 * and a rank colour, and writes them into the row's two text views when it is bound to a holder.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.LeaderboardViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment

internal data class LeaderboardItem(
    private val leaderboardName: String,
    private val rank: String,
    private val rankColor: Int,
    private val fragment: UserProfileFragment
) : UserProfileItem {

    override fun getViewType(): Int = 4

    override fun onExposure() {
        super.onExposure()
    }

    override fun bind(holder: CustomViewHolder) {
        // Any other holder type is ignored. Either text view may be missing from the layout, so
        // each one is set through a safe call. The name is always drawn in a fixed grey, and the
        // rank in the caller's colour.
        if (holder is LeaderboardViewHolder) {
            val rankNameView =
                holder.itemView.findViewById<TextView>(R.id.item_user_profile_leaderboard_rank_name)
            val rankValueView =
                holder.itemView.findViewById<TextView>(R.id.item_user_profile_leaderboard_rank_value)

            rankNameView?.text = leaderboardName
            rankValueView?.text = rank

            rankValueView?.setTextColor(rankColor)
            rankNameView?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
        }
    }

}
