package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a follow request, under the same key unfollow sends.
 */
@Serializable
internal data class UserFollowRequest(
    @SerialName("sdk_user_id")
    val userId: String = "",
)
