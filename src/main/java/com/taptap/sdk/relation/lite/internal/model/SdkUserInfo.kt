/*
 * Describes one user record decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, giving empty strings, empty
 * badges or false.
 */
@Serializable
data class SdkUserInfo(
    val alias: String = "",
    val avatar: String = "",
    val badges: List<Badge> = emptyList(),
    @SerialName("follow_source") val followSource: String = "",
    @SerialName("is_deactivated") val isDeactivated: Boolean = false,
    @SerialName("is_deleted") val isDeleted: Boolean = false,
    val name: String = "",
    @SerialName("open_id") val openId: String = "",
    @SerialName("sdk_user_id") val sdkUserId: String = "",
)
