/*
 * Fills the achievements row of the profile list with a fixed label, the given achievement text
 * and an icon picked by hasPlatinum, then colours the label and value. View type 3 must match the
 * holder the adapter builds, because bind acts only on an AchievementViewHolder.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.AchievementViewHolder
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment

data class AchievementItem(
    private val hasPlatinum: Boolean,
    private val achievementText: String,
    private val fragment: UserProfileFragment
) : UserProfileItem {
    override fun getViewType(): Int = 3

    override fun bind(holder: CustomViewHolder) {
        (holder as? AchievementViewHolder)?.let {
            val tvLabel = it.itemView.findViewById<TextView>(R.id.item_user_profile_achievement_label_text)
            val tvValue = it.itemView.findViewById<TextView>(R.id.item_user_profile_achievement_value_text)
            val ivIcon = it.itemView.findViewById<ImageView>(R.id.item_user_profile_achievement_icon)

            tvLabel?.text = "游戏成就"
            tvValue?.text = achievementText
            ivIcon?.setImageResource(
                if (!hasPlatinum) {
                    com.taptap.sdk.profile.R.drawable.ic_achievement
                } else {
                    com.taptap.sdk.profile.support.R.drawable.ic_achievement_platinum
                }
            )
            tvLabel?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
            tvValue?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_08))
        }
    }
}
