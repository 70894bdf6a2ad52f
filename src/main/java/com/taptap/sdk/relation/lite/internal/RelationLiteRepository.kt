/*
 * Turns every relation action into a coroutine on RelationApiScope. The public methods pick a
 * fallback error message and a request. launchRetried or the follow helpers retry that request,
 * and the outcome goes to a TapTapCallback. List pages are requested by continuation token, the
 * invite list by full page URL. Follow and unfollow also emit their result on
 * RelationLiteDataStore. apiService is the only state, and it is read each time a block runs.
 */
package com.taptap.sdk.relation.lite.internal

import android.net.Uri

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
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

    /**
     * Each list getter returns the launched Job right away, and the page arrives later through
     * callback.
     */
    fun getFriendsList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        launchRetried(callback, "获取好友列表失败") { fetchFriendsList(nextPageToken) }

    fun getFollowingList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        launchRetried(callback, "获取关注列表失败") { fetchFollowingList(nextPageToken) }

    fun getFansList(nextPageToken: String, callback: TapTapCallback<RelationLiteUserList>) =
        launchRetried(callback, "获取粉丝列表失败") { fetchFansList(nextPageToken) }

    /**
     * [nextPage] is the full URL of the page, "" for the first one.
     */
    fun getFriendsListInternal(nextPage: String, callback: TapTapCallback<FriendsList>) =
        launchRetried(callback, "获取好友列表失败") { fetchFriendsListInternal(nextPage) }

    /**
     * Fetches the card for a user named by openId, unionId or both; neither id is checked for
     * emptiness here.
     */
    fun getUserProfile(openId: String, unionId: String, callback: TapTapCallback<UserProfile>) =
        launchRetried(callback, "获取用户信息失败") { fetchUserProfile(openId, unionId) }

    /**
     * The caller builds the request once, so every retry sends it unchanged, sendId included.
     */
    fun sendMessage(request: MessageSendRequest, callback: TapTapCallback<SendMessageResult>) =
        launchRetried(callback, "发送失败") { sendMessageOnce(request) }

    /**
     * Works like sendMessage but sends a sharing card; RelationLiteServiceImpl uses it for game
     * invites.
     */
    fun sendSharingMessage(request: MessageShareRequest, callback: TapTapCallback<SendSharingMessageResult>) =
        launchRetried(callback, "发送失败") { sendSharingMessageOnce(request) }

    /**
     * The body retries, publishes followResult, then calls onSuccess.
     */
    fun followUser(request: UserFollowRequest, callback: TapTapCallback<FriendsFollowItem>) =
        RelationApiScope.launch { followAndPublish(callback, request) }

    /**
     * Not routed through launchRetried: the helper retries, emits unfollowResult, then calls
     * onSuccess.
     */
    fun unfollowUser(userId: String, callback: TapTapCallback<FriendsFollowItem>) =
        RelationApiScope.launch { unfollowAndPublish(callback, userId) }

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
        // The block returns Unit, which launchRetried passes to onSuccess. Because the defaulted
        // ids come before callback, callers name the id they fill and the callback.
        apiService.syncRelationship(
            SyncRelationshipRequest(action, nickname, friendNickname, friendOpenId, unionId)
        )
    }

    /**
     * Fetches the logged-in user's friends list; the fans and following helpers below differ only
     * in path.
     */
    private suspend fun fetchFriendsList(nextPage: String): RelationLiteUserList {
        val url = "$baseUrl/friend-lite/v1/list-by-me"
        // Pagination matches the fans and following lists: an empty string starts at the first
        // page, anything else is a continuation_token.
        return if (nextPage.isNotEmpty()) {
            // For example, token "abc" requests list-by-me with continuation_token=abc, while the
            // first page sends no query.
            apiService.getRelationLiteUserList(url, mapOf("continuation_token" to nextPage))
        } else {
            apiService.getRelationLiteUserList(url)
        }
    }

    private suspend fun fetchFollowingList(nextPage: String): RelationLiteUserList {
        val url = "$baseUrl/friend-lite/v1/following-by-me"
        // An empty token fetches the first page. Otherwise the token goes out as
        // continuation_token for the following page.
        return if (nextPage.isNotEmpty()) {
            apiService.getRelationLiteUserList(url, mapOf("continuation_token" to nextPage))
        } else {
            apiService.getRelationLiteUserList(url)
        }
    }

    private suspend fun fetchFansList(nextPage: String): RelationLiteUserList {
        val url = "$baseUrl/friend-lite/v1/fans-by-me"
        // An empty token means the first page. Any other value is sent as continuation_token to
        // fetch the next page.
        return if (nextPage.isNotEmpty()) {
            apiService.getRelationLiteUserList(url, mapOf("continuation_token" to nextPage))
        } else {
            apiService.getRelationLiteUserList(url)
        }
    }

    private suspend fun fetchFriendsListInternal(nextPage: String): FriendsList {
        // Here nextPage is a full URL rather than a token. An empty value falls back to the fixed
        // first-page endpoint.
        return if (nextPage.isNotEmpty()) {
            // nextPage is the server's next_page from the previous FriendsList and becomes the
            // whole request URL, so baseUrl is not prepended.
            apiService.getFriendsList(Uri.parse(nextPage).toString())
        } else {
            apiService.getFriendsList("$baseUrl/friend/v1/list-by-me")
        }
    }

    private suspend fun fetchUserProfile(openId: String, unionId: String): UserProfile {
        // Both ids are always sent, even when one of them is empty.
        return apiService.fetchUserProfile(
            mapOf(
                "open_id" to openId,
                "union_id" to unionId
            )
        )
    }

    /**
     * One request per call. Retrying, if any, is left to the caller.
     */
    private suspend fun sendMessageOnce(request: MessageSendRequest): SendMessageResult {
        return apiService.sendMessage(request)
    }

    /**
     * Sends the share request once and returns the server result unchanged.
     */
    private suspend fun sendSharingMessageOnce(request: MessageShareRequest): SendSharingMessageResult {
        return apiService.sendSharingMessage(request)
    }

    /**
     * Differs from launchRetried in two ways: it emits to the data store between the retry and
     * onSuccess, and it passes no server code to onFail.
     */
    private suspend fun followAndPublish(callback: TapTapCallback<FriendsFollowItem>, request: UserFollowRequest) {
        // onSuccess also runs inside the try, so an exception it throws is reported a second time
        // through onFail.
        try {
            // Each attempt calls followUserOnce with the same request, so every retry resends the
            // identical request.
            val result = RetryUtils.retry(RetryStrategy.Fixed()) { followUserOnce(request) }

            // Emit happens before onSuccess. If emit throws, onSuccess is skipped and onFail runs
            // instead.
            RelationLiteDataStore.followResult.emit(result)
            callback.onSuccess(result)
        } catch (t: Throwable) {
            // Only the message string reaches the caller. The original throwable is not attached.
            callback.onFail(TapTapException(t.getErrorMessage("关注失败")))
        }
    }

    /**
     * This single call is what the caller retries, so it holds no state between attempts.
     */
    private suspend fun followUserOnce(request: UserFollowRequest): FriendsFollowItem {
        return apiService.followUser(request)
    }

    /**
     * This mirrors the follow flow but publishes to unfollowResult. Any failure, including one
     * from emit, ends in onFail.
     */
    private suspend fun unfollowAndPublish(callback: TapTapCallback<FriendsFollowItem>, userId: String) {
        try {
            // Each retry sends the same userId.
            val result = RetryUtils.retry(RetryStrategy.Fixed()) { unfollowUserOnce(userId) }

            // The emit returns before onSuccess starts, and an exception from either one lands in
            // the catch below.
            RelationLiteDataStore.unfollowResult.emit(result)
            callback.onSuccess(result)
        } catch (t: Throwable) {
            // The caller receives only the derived message. The throwable itself is dropped.
            callback.onFail(TapTapException(t.getErrorMessage("取关失败")))
        }
    }

    private suspend fun unfollowUserOnce(userId: String): FriendsFollowItem {
        // The id is sent under the sdk_user_id key.
        return apiService.unfollowUser(mapOf("sdk_user_id" to userId))
    }

    /**
     * Shared path for every call except follow and unfollow. It launches on RelationApiScope,
     * retries block with a fixed strategy, and reports one of onSuccess or onFail, or both if
     * onSuccess itself throws.
     */
    private fun <T> launchRetried(
        callback: TapTapCallback<T>,
        backupErrorMessage: String,
        block: suspend () -> T
    ) = RelationApiScope.launch {
        try {
            // block is handed to RetryUtils as is, so each attempt runs the same request again.
            // The blocks here only capture their arguments and build nothing that changes between
            // attempts.
            val result = RetryUtils.retry(RetryStrategy.Fixed(), block)
            callback.onSuccess(result)
        } catch (t: Throwable) {
            // The code comes from a TapNetworkException's err. For example, an err.code of 403
            // reaches onFail as 403, while an IOException or a null err gives 0.
            callback.onFail(TapTapException(t.getErrorMessage(backupErrorMessage), (t as? TapNetworkException)?.err?.code ?: 0))
        }
    }
}
