/*
 * Holds a message-sharing request as a kotlinx serializable value.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty strings or MessageParams(); two
 * keys use snake_case names.
 */
@Serializable
data class MessageSharingReq(
    val url: String = "",
    val title: String = "",
    val description: String = "",
    val image: String = "",
    @SerialName("sub_title")
    val subTitle: String = "",
    val refer: String = "",
    @SerialName("message_params")
    val messageParams: MessageParams = MessageParams()
)
