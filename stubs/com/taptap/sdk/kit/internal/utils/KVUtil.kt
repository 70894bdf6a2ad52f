// Stand-in for the game-services SDK core's key-value store (not the SDK): SharedPreferences of the app context.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.kit.internal.TapTapKit

object KVUtil {

    private const val PREFS_NAME = "tap_sdk_kv"

    private val prefs: SharedPreferences
        get() = TapTapKit.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }
}
