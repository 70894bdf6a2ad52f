/*
 * Game-facing receiver for relation results. The adapters call one result method per finished
 * request; list failures go to onRequestError, and sync failures go to onSyncRelationshipFail.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserInfo

/**
 * Results of the list and sync requests. Only onRequestError must be implemented; each result
 * method does nothing unless overridden. nextPageToken is "" on the last page.
 */
interface TapTapRelationRequestCallback {
    fun onRequestError(code: Int, msg: String)

    fun onFriendsListResult(nextPageToken: String, list: List<RelationLiteUserInfo>) {}

    fun onFollowingListResult(nextPageToken: String, list: List<RelationLiteUserInfo>) {}

    fun onFansListResult(nextPageToken: String, list: List<RelationLiteUserInfo>) {}

    /**
     * openId or unionId holds the synced friend's id, and the other is "".
     */
    fun onSyncRelationshipSuccess(openId: String, unionId: String) {}

    fun onSyncRelationshipFail(msg: String, openId: String, unionId: String) {}
}
