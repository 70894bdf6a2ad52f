package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.extensions.RelationApiScope
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.FriendsList
import com.taptap.sdk.relation.lite.internal.model.MessageSendRequest
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList
import com.taptap.sdk.relation.lite.internal.model.SendMessageResult
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.model.SyncRelationshipRequest
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserProfile

import kotlinx.coroutines.launch

/**
 * Runs every relation request on the tap_messenger thread, retried by RetryUtils. Callbacks
 * therefore arrive on that thread, not on the main thread. A failure reaches the callback as a
 * TapTapException with the message and, for a server error, the server's code (else 0).
 */
internal object RelationLiteRepository {

    /**
     * The server. Tests may swap it.
     */
    internal var apiService: RelationLiteApiService = HttpRelationLiteApiService()

    fun getFriendsList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        launchRetried(callback, "获取好友列表失败", RelationLiteRepositoryGetFriendsList1Result1(nextPageToken)::invoke)

    fun getFollowingList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        launchRetried(callback, "获取关注列表失败", RelationLiteRepositoryGetFollowingList1Result1(nextPageToken)::invoke)

    fun getFansList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        launchRetried(callback, "获取粉丝列表失败", RelationLiteRepositoryGetFansList1Result1(nextPageToken)::invoke)

    /**
     * [nextPage] is the full URL of the page, "" for the first one.
     */
    fun getFriendsListInternal(nextPage: String, callback: TapTapCallback<FriendsList>) =
        launchRetried(callback, "获取好友列表失败", RelationLiteRepositoryGetFriendsListInternal1Result1(nextPage)::invoke)

    fun getUserProfile(openId: String, unionId: String, callback: TapTapCallback<UserProfile>) =
        launchRetried(callback, "获取用户信息失败", RelationLiteRepositoryGetUserProfile1Result1(openId, unionId)::invoke)

    fun sendMessage(request: MessageSendRequest, callback: TapTapCallback<SendMessageResult>) =
        launchRetried(callback, "发送失败", RelationLiteRepositorySendMessage1Result1(request)::invoke)

    fun sendSharingMessage(request: MessageShareRequest, callback: TapTapCallback<SendSharingMessageResult>) =
        launchRetried(callback, "发送失败", RelationLiteRepositorySendSharingMessage1Result1(request)::invoke)

    /**
     * The body retries, publishes followResult, then calls onSuccess.
     */
    fun followUser(request: UserFollowRequest, callback: TapTapCallback<FriendsFollowItem>) =
        RelationApiScope.launch { RelationLiteRepositoryFollowUser1(callback, request)() }

    fun unfollowUser(userId: String, callback: TapTapCallback<FriendsFollowItem>) =
        RelationApiScope.launch { RelationLiteRepositoryUnfollowUser1(callback, userId)() }

    /**
     * The friend is named by [friendOpenId] or by [unionId]; the other stays "".
     */
    fun syncRelationship(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String = "",
        unionId: String = "",
        callback: TapTapCallback<Unit>
    ) = launchRetried(callback, "同步关系失败") {
        apiService.syncRelationship(
            SyncRelationshipRequest(action, nickname, friendNickname, friendOpenId, unionId)
        )
    }

    private fun <T> launchRetried(
        callback: TapTapCallback<T>,
        backupErrorMessage: String,
        block: suspend () -> T
    ) = RelationApiScope.launch {
        try {
            val result = RetryUtils.retry(RetryStrategy.Fixed(), block)
            callback.onSuccess(result)
        } catch (t: Throwable) {
            callback.onFail(TapTapException(t.getErrorMessage(backupErrorMessage), (t as? TapNetworkException)?.err?.code ?: 0))
        }
    }
}
