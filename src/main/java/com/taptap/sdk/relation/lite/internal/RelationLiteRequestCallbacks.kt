/*
 * Adapts repository callbacks to the game-facing TapTapRelationRequestCallback. Each adapter
 * records success or failure with RelationLiteTracker under its function name and session id, then
 * calls the matching game method. The list adapters share one base that works out the next-page
 * token and leaves only the choice of game method to subclasses. The sync adapters fix which
 * friend id is filled.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList

/**
 * Tracks success or fail of one list request under its session id, then forwards the page to the
 * game's callback. The token is "" once the server says the list is not truncated. A failure
 * carries the server's error code, or 0 when there is none (e.g. no network).
 */
internal abstract class RelationLiteListCallback(
    private val funcName: String,
    private val sessionId: String,
    protected val callback: TapTapRelationRequestCallback
) : TapTapCallback<RelationLiteUserList> {

    override fun onSuccess(result: RelationLiteUserList) {
        // Tracking runs before the game callback, so it is recorded even if that callback throws.
        RelationLiteTracker.trackSuccess(funcName, sessionId)
        // For example, isTruncated false with token "x" still yields "", so the game stops paging,
        // while true with "x" yields "x".
        val token = if (result.isTruncated) result.nextContinuationToken else ""
        onResult(token, result)
    }

    abstract fun onResult(nextPageToken: String, result: RelationLiteUserList)

    override fun onFail(exception: TapTapException) {
        RelationLiteTracker.trackFail(funcName, sessionId, exception.code, exception.message)
        callback.onRequestError(exception.code, exception.message)
    }
}

internal class GetFriendsListCallback(sessionId: String, callback: TapTapRelationRequestCallback) :
    RelationLiteListCallback("getFriendsList", sessionId, callback) {
    override fun onResult(nextPageToken: String, result: RelationLiteUserList) {
        // Each entry is unwrapped to its user before the game sees it, and the list order is kept.
        callback.onFriendsListResult(nextPageToken, result.list.map { it.user })
    }
}

internal class GetFollowingListCallback(sessionId: String, callback: TapTapRelationRequestCallback) :
    RelationLiteListCallback("getFollowingList", sessionId, callback) {
    override fun onResult(nextPageToken: String, result: RelationLiteUserList) {
        callback.onFollowingListResult(nextPageToken, result.list.map { it.user })
    }
}

internal class GetFansListCallback(sessionId: String, callback: TapTapRelationRequestCallback) :
    RelationLiteListCallback("getFansList", sessionId, callback) {
    override fun onResult(nextPageToken: String, result: RelationLiteUserList) {
        callback.onFansListResult(nextPageToken, result.list.map { it.user })
    }
}

/**
 * Tracks one sync under its session id and tells the optional game callback, naming the friend
 * by the id it was given (the other id is "").
 */
internal open class SyncRelationshipCallback(
    private val funcName: String,
    private val callback: TapTapRelationRequestCallback?,
    private val openId: String,
    private val unionId: String,
    private val sessionId: String
) : TapTapCallback<Unit> {

    override fun onSuccess(result: Unit) {
        RelationLiteTracker.trackSuccess(funcName, sessionId)
        // callback may be null, in which case only tracking happens.
        callback?.onSyncRelationshipSuccess(openId, unionId)
    }

    override fun onFail(exception: TapTapException) {
        RelationLiteTracker.trackFail(funcName, sessionId, exception.code, exception.message)
        callback?.onSyncRelationshipFail(exception.message, openId, unionId)
    }
}

/**
 * Tracks as syncRelationshipWithOpenId, with the id in the openId slot and "" for unionId.
 */
internal class SyncRelationshipWithOpenIdCallback(
    callback: TapTapRelationRequestCallback?,
    friendOpenId: String,
    sessionId: String
) : SyncRelationshipCallback("syncRelationshipWithOpenId", callback, friendOpenId, "", sessionId)

/**
 * Mirrors the class above: "" for openId, the id in the unionId slot, tracked as
 * syncRelationshipWithUnionId.
 */
internal class SyncRelationshipWithUnionIdCallback(
    callback: TapTapRelationRequestCallback?,
    friendUnionId: String,
    sessionId: String
) : SyncRelationshipCallback("syncRelationshipWithUnionId", callback, "", friendUnionId, sessionId)
