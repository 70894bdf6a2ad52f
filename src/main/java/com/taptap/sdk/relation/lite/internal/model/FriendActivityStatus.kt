/*
 * Pairs a mutable activity label with the user id read from sdk_user_id; both fields have
 * defaults.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendActivityStatus(
    var label: ActivityLabel = ActivityLabel(),
    @SerialName("sdk_user_id")
    val sdkUserId: String = ""
)
