/*
 * Declares the suspend calls the repository makes to the relation server, each returning the
 * decoded body or throwing. RelationLiteRepository wraps every call in retries and turns a throw
 * into a failed callback. The list calls take a ready URL, while the remaining calls take only a
 * body or query.
 */
package com.taptap.sdk.relation.lite.internal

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

/**
 * The relation server. Each call is one request; a server error is thrown as
 * TapNetworkException, a transport error as IOException.
 */
internal interface RelationLiteApiService {

    /** GET [url], with [query] appended. */
    suspend fun getRelationLiteUserList(url: String, query: Map<String, String> = emptyMap()): RelationLiteUserList

    /** GET the full [url] of an invite friends page. */
    suspend fun getFriendsList(url: String): FriendsList

    /**
     * Returns the user's follow state after the follow, which the repository also emits as
     * followResult.
     */
    suspend fun followUser(request: UserFollowRequest): FriendsFollowItem

    /**
     * params carries the user id, which the repository sends under sdk_user_id.
     */
    suspend fun unfollowUser(params: Map<String, String>): FriendsFollowItem

    suspend fun fetchUserProfile(query: Map<String, String>): UserProfile

    suspend fun sendMessage(request: MessageSendRequest): SendMessageResult

    suspend fun sendSharingMessage(request: MessageShareRequest): SendSharingMessageResult

    /**
     * Returns nothing, so success is a call that does not throw.
     */
    suspend fun syncRelationship(request: SyncRelationshipRequest)
}
