/*
 * Carries a team identifier from the JSON key team_id, defaulting to empty.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Extra(
    @SerialName("team_id")
    val teamId: String = "",
)
