/*
 * Decodes one user entry of a relation list; each property has a default, used when its JSON key
 * is absent.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RelationLiteUserItem(
    @SerialName("follow_status")
    val followStatus: FollowStatus = FollowStatus(),
    @SerialName("created_at")
    val createdAt: Long = 0,
    val user: RelationLiteUserInfo = RelationLiteUserInfo()
)
