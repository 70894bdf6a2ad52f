/*
 * Holds four follow and block flags between users, each read from a snake_case JSON key.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every flag defaults to false, so a missing key decodes as false.
 */
@Serializable
data class FollowStatus(
    @SerialName("blocked_by")
    val blockedBy: Boolean = false,
    @SerialName("blocking")
    val blocking: Boolean = false,
    @SerialName("followed_by")
    val followedBy: Boolean = false,
    @SerialName("following")
    val following: Boolean = false,
)
