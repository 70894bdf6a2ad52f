/*
 * Holds one message record decoded with kotlinx.serialization, mapping snake_case keys to
 * camelCase properties; only summary can be reassigned.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key still decodes, getting an empty string,
 * zero, or a default-built nested object.
 */
@Serializable
data class MessageItem(

    @SerialName("message_id")
    val messageId: String = "",

    @SerialName("send_message_id")
    val sendMessageId: String = "",

    val id: Long = 0L,

    var summary: String = "",

    val image: Image = Image(),

    val type: String = "",

    @SerialName("obj_type")
    val objType: String = "",

    val time: Long = 0L,

    val user: SdkUserInfo = SdkUserInfo()

)
