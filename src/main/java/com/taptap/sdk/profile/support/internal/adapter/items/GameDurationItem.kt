/*
 * Fills the game-duration row of the profile list with a fixed label and the gameTime string as
 * given, in the same two grey tones as the achievements row.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.GameDurationViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment

data class GameDurationItem(
    private val gameTime: String,
    private val fragment: UserProfileFragment
) : UserProfileItem {
    /**
     * bind acts only on a GameDurationViewHolder, so this value must match the holder the adapter
     * creates, and other holders are ignored.
     */
    override fun getViewType(): Int = 2

    override fun bind(holder: CustomViewHolder) {
        (holder as? GameDurationViewHolder)?.let { h ->
            val tvLabel = h.itemView.findViewById<TextView>(R.id.item_user_profile_game_duration_label)
            val tvValue = h.itemView.findViewById<TextView>(R.id.item_user_profile_game_duration_value)

            tvLabel?.text = "游戏时长"
            tvValue?.text = gameTime
            tvLabel?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
            tvValue?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_08))
        }
    }
}
