package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.Serializable

/**
 * 分享消息结果
 */
@Serializable
data class SendSharingMessageResult(
    val list: List<MessageItem> = emptyList(),
    val sendId: String = "",
)
