/*
 * Adapter for the user profile list. Each item names its own view type, and onCreateViewHolder
 * maps that number to a layout and a holder class. onBindViewHolder hands the holder back to the
 * item, which fills it. Types 1 to 5 pick a landscape or portrait layout by the current
 * orientation, while type 6 has a single layout.
 */
package com.taptap.sdk.profile.support.internal.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.items.UserProfileItem

class UserProfileAdapter : CustomAdapter<UserProfileItem, CustomViewHolder>() {

    /**
     * The number returned here is the viewType that onCreateViewHolder switches on, so items are
     * expected to return one of 1 to 6.
     */
    override fun getItemViewType(position: Int): Int {
        return dataList[position].getViewType()
    }

    /**
     * Orientation is read when a holder is created, not when it is bound, and RecyclerView reuses
     * holders by view type, so a holder keeps the layout it was inflated with. For example, an
     * item whose getViewType returns 3 gets an AchievementViewHolder over the landscape
     * achievement layout if isLandscape() is true at creation.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Any other view type throws IllegalArgumentException, so a new item type needs its own
        // branch here.
        when (viewType) {
            // header
            1 -> {
                // Passing parent supplies the RecyclerView's layout params, and false leaves
                // attaching the view to RecyclerView.
                val view: View = layoutInflater.inflate(
                    if (isLandscape()) {
                        R.layout.support_item_user_profile_header_landscape
                    } else {
                        R.layout.support_item_user_profile_header_portrait
                    },
                    parent,
                    false
                )
                return HeaderViewHolder(view)
            }

            // game duration
            2 -> {
                val view: View = layoutInflater.inflate(
                    if (isLandscape()) {
                        R.layout.support_item_user_profile_game_duration_landscape
                    } else {
                        R.layout.support_item_user_profile_game_duration_portrait
                    },
                    parent,
                    false
                )
                return GameDurationViewHolder(view)
            }

            // achievement
            3 -> {
                val view: View = layoutInflater.inflate(
                    if (isLandscape()) {
                        R.layout.support_item_user_profile_achievement_landscape
                    } else {
                        R.layout.support_item_user_profile_achievement_portrait
                    },
                    parent,
                    false
                )
                return AchievementViewHolder(view)
            }

            // leaderboard
            4 -> {
                val view: View = layoutInflater.inflate(
                    if (isLandscape()) {
                        R.layout.support_item_user_profile_leaderboard_landscape
                    } else {
                        R.layout.support_item_user_profile_leaderboard_portrait
                    },
                    parent,
                    false
                )
                return LeaderboardViewHolder(view)
            }

            // follow button
            5 -> {
                val view: View = layoutInflater.inflate(
                    if (isLandscape()) {
                        R.layout.support_item_user_profile_follow_button_landscape
                    } else {
                        R.layout.support_item_user_profile_follow_button_portrait
                    },
                    parent,
                    false
                )
                return FollowButtonViewHolder(view)
            }

            // relation
            6 -> {
                // Relation rows use the same layout in both orientations.
                val view: View = layoutInflater.inflate(
                    R.layout.support_item_user_profile_relation,
                    parent,
                    false
                )
                return RelationViewHolder(view)
            }

            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    /**
     * The item at this position receives the holder that was created for its own view type and
     * fills it itself.
     */
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        dataList[position].bind(holder)
    }
}
