package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of the invite friends list. nextPage is the full URL of the next page, "" on the last
 * page. The order list, nextPage is fixed: callers destructure it.
 */
@Serializable
internal data class FriendsList(
    @SerialName("list")
    val list: List<FriendsListItem> = emptyList(),
    @SerialName("next_page")
    val nextPage: String = "",
)
