package com.taptap.sdk.profile.support.internal.ui

/**
 * State model for TapTap profile view
 */
internal data class UserProfileState(
    val title: String = "TapTap 名片",
    val nickname: String,
    val avatarUrl: String,
    val backgroundAveColor: String = "",
    val backgroundUrl: String?,
    val gameTime: String,
    val achievementCompletedCount: Int,
    val achievementTotalCount: Int,
    val hasPlatinum: Boolean,
    val leaderboardName: String,
    val leaderboardId: String,
    val rank: Int?,
    val rankDisplay: String?,
    val isFollowing: Boolean,
    val followedBy: Boolean,
    val sdkUserId: String,
    val isDeleted: Boolean,
    val isDeactivated: Boolean,
    val isSelf: Boolean,
)
