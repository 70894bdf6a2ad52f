/*
 * Decodes a list of user entries with a continuation token and truncation flag; absent keys yield
 * an empty list, empty string or false.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RelationLiteUserList(
    val list: List<RelationLiteUserItem> = emptyList(),
    @SerialName("next_continuation_token")
    val nextContinuationToken: String = "",
    @SerialName("is_truncated")
    val isTruncated: Boolean = false
)
