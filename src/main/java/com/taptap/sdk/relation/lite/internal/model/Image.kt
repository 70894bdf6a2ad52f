package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A server image. A missing url or color stays null rather than "".
 */
@Serializable
data class Image(
    @SerialName("url")
    val url: String? = null,
    @SerialName("color")
    val color: String? = null,
)
