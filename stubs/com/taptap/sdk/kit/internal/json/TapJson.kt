// Stand-in for the game-services SDK core's shared JSON settings (not the SDK).
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object TapJson {

    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
    }

    /** JSON of [value], or null when it cannot be encoded. */
    inline fun <reified T> toJson(value: T): String? = try {
        json.encodeToString(value)
    } catch (e: Exception) {
        null
    }
}
