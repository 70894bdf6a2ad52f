package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Follow state of one user as returned by follow and unfollow. Missing keys read as "" or false.
 */
@Serializable
internal data class FriendsFollowItem(
    @SerialName("sdk_user_id")
    val userId: String = "",
    @SerialName("following")
    val isFollowing: Boolean = false,
    @SerialName("followed_by")
    val isFollowedBy: Boolean = false,
)
