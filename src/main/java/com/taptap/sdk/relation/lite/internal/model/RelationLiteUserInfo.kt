/*
 * Holds user info as a kotlinx serializable value.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty strings; openId maps to the open_id key.
 */
@Serializable
data class RelationLiteUserInfo(
    val alias: String = "",
    val avatar: String = "",
    val name: String = "",
    @SerialName("open_id")
    val openId: String = ""
)
