/*
 * Declares empty CustomViewHolder subclasses whose only role is their type, which lets an item
 * confirm it received the holder for its own view type.
 */
package com.taptap.sdk.profile.support.internal.adapter

import android.view.View

/**
 * One holder class per view type of UserProfileAdapter. Items check the class before binding.
 */
class HeaderViewHolder(itemView: View) : CustomViewHolder(itemView)

class GameDurationViewHolder(itemView: View) : CustomViewHolder(itemView)

class AchievementViewHolder(itemView: View) : CustomViewHolder(itemView)

class LeaderboardViewHolder(itemView: View) : CustomViewHolder(itemView)

class FollowButtonViewHolder(itemView: View) : CustomViewHolder(itemView)

class RelationViewHolder(itemView: View) : CustomViewHolder(itemView)
