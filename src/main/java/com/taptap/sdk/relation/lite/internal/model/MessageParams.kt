package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a sharing message asks for, e.g. type "game_invite" or "team_invite" for app appId.
 */
@Serializable
data class MessageParams(
    @SerialName("type")
    val type: String = "",
    @SerialName("app_id")
    val appId: String = "",
    @SerialName("extra")
    val extra: Extra = Extra(),
)
