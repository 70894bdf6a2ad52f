/*
 * Wraps a single icon image for serialization.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing icon key decodes as a default-constructed Image.
 */
@Serializable
data class Badge(
    @SerialName("icon") val icon: Image = Image(),
)
