package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plain message: MessageShareRequest without the sharing card.
 */
@Serializable
internal data class MessageSendRequest(
    @SerialName("thread_id")
    val threadId: String = "",
    @SerialName("thread_type")
    val threadType: String = "",
    @SerialName("contents")
    val contents: String = "",
    @SerialName("send_id")
    val sendId: String = "",
)
