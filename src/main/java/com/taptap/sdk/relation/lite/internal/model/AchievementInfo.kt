/*
 * Holds achievement counts and a platinum flag, decoded by kotlinx.serialization from snake_case
 * JSON keys.
 */
package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as zero or false.
 */
@Serializable
internal data class AchievementInfo(
    @SerialName("achievements_total") val achievementsTotal: Int = 0,
    @SerialName("completed_count") val completedCount: Int = 0,
    @SerialName("has_platinum") val hasPlatinum: Boolean = false,
)
