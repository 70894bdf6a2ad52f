// Stand-in for the game-services SDK's profile internals (not the SDK): the profile card's data, read through
// relation-lite's server client.
package com.taptap.sdk.profile.internal.repo

import com.taptap.sdk.relation.lite.internal.RelationLiteApiService
import com.taptap.sdk.relation.lite.internal.model.AchievementInfo
import com.taptap.sdk.relation.lite.internal.model.FollowStatus
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.Image
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserLeaderboard
import com.taptap.sdk.relation.lite.internal.model.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call runs on Dispatchers.IO and throws on a transport or server error (TapNetworkException carries
 * the server's msg).
 */
internal class UserProfileRepository(private val api: RelationLiteApiService) {

    suspend fun getUserProfile(openId: String, unionId: String): UserProfileResponse = withContext(Dispatchers.IO) {
        UserProfileResponse(api.fetchUserProfile(mapOf("open_id" to openId, "union_id" to unionId)))
    }

    suspend fun follow(userId: String): FollowStatus = withContext(Dispatchers.IO) {
        api.followUser(UserFollowRequest(userId)).toFollowStatus()
    }

    suspend fun unfollow(userId: String): FollowStatus = withContext(Dispatchers.IO) {
        api.unfollowUser(mapOf("sdk_user_id" to userId)).toFollowStatus()
    }

    private fun FriendsFollowItem.toFollowStatus() = FollowStatus(followedBy = isFollowedBy, following = isFollowing)
}

/** The card as the profile module reads it; the background image sits with the user. */
internal class UserProfileResponse(profile: UserProfile) {
    val user = UserProfileUser(
        name = profile.user.name,
        avatar = profile.user.avatar,
        backgroundImage = profile.backgroundImage,
        sdkUserId = profile.user.sdkUserId,
        isDeleted = profile.user.isDeleted,
        isDeactivated = profile.user.isDeactivated
    )
    val spentTips: String = profile.spentTips
    val achievement: AchievementInfo = profile.achievement
    val leaderboard: UserLeaderboard? = profile.leaderboard
    val friendship: FollowStatus = profile.friendship
}

internal class UserProfileUser(
    val name: String,
    val avatar: String,
    val backgroundImage: Image?,
    val sdkUserId: String,
    val isDeleted: Boolean,
    val isDeactivated: Boolean
)
