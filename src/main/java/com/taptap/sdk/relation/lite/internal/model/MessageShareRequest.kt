/*
 * Holds the fields of a message-share request and maps each one to a snake_case serialized key,
 * such as thread_id or send_id.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input that lacks contents decodes with its default value, while input missing any of the other
 * four fields fails to decode.
 */
@Serializable
internal data class MessageShareRequest(
    @SerialName("thread_id")
    val threadId: String,
    @SerialName("thread_type")
    val threadType: String,
    @SerialName("contents")
    val contents: String = "",
    @SerialName("sharing")
    val sharing: String,
    @SerialName("send_id")
    val sendId: String,
)
