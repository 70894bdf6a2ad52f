/*
 * Decoded user card holding the user, follow state, spent tips, achievements, and an optional
 * background and leaderboard entry. Every field has a default, so missing keys still decode.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user card. backgroundImage and leaderboard are optional and stay null when absent.
 */
@Serializable
internal data class UserProfile(
    @SerialName("user")
    val user: SdkUserInfo = SdkUserInfo(),
    @SerialName("friendship")
    val friendship: FollowStatus = FollowStatus(),
    @SerialName("spent_tips")
    val spentTips: String = "",
    @SerialName("achievement")
    val achievement: AchievementInfo = AchievementInfo(),
    @SerialName("background_image")
    val backgroundImage: Image? = null,
    @SerialName("leaderboard")
    val leaderboard: UserLeaderboard? = null,
)

/**
 * The user's entry on one leaderboard; score is null when the reply has no score object.
 */
@Serializable
internal data class UserLeaderboard(
    @SerialName("leaderboard_id")
    val leaderboardId: String = "",
    @SerialName("leaderboard_name")
    val leaderboardName: String = "",
    @SerialName("score")
    val score: LeaderboardScore? = null,
)

/**
 * rank and rankDisplay stay null when absent, so callers must check them before showing a rank.
 */
@Serializable
internal data class LeaderboardScore(
    @SerialName("rank")
    val rank: Int? = null,
    @SerialName("rank_display")
    val rankDisplay: String? = null,
)
