/*
 * Pairs an integer type code with a text string.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys decode as 0 and an empty string.
 */
@Serializable
data class ActivityLabel(
    @SerialName("type") val type: Int = 0,
    @SerialName("text") val text: String = "",
)
