package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tells the server about a relation change made in the game. The friend is named by one of
 * friendOpenId or friendUnionId; the other stays "".
 */
@Serializable
internal data class SyncRelationshipRequest(
    @SerialName("action")
    val action: Int = 0,
    @SerialName("nickname")
    val nickname: String = "",
    @SerialName("friend_nickname")
    val friendNickname: String = "",
    @SerialName("friend_open_id")
    val friendOpenId: String = "",
    @SerialName("friend_union_id")
    val friendUnionId: String = "",
)
