/*
 * Models one friends-list entry decoded with kotlinx.serialization, pairing the user, activity
 * status, creation time and inbox info with two mutable local flags.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode to empty objects, zero or false.
 */
@Serializable
internal data class FriendsListItem(
    @SerialName("user") val user: SdkFriendsInfo = SdkFriendsInfo(),
    @SerialName("activity_status") var activityStatus: FriendActivityStatus = FriendActivityStatus(),
    @SerialName("created_time") val createdTime: Long = 0L,
    @SerialName("message_inbox_info") val messageInboxInfo: MessageInboxInfo = MessageInboxInfo(),
    var hasDraft: Boolean = false,
    var isSelected: Boolean = false,
)
