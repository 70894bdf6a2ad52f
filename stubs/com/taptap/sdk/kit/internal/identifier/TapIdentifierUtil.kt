// Stand-in for the game-services SDK core's device id (not the SDK): a random UUID kept in SharedPreferences.
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import java.util.UUID

object TapIdentifierUtil {

    private const val PREFS_NAME = "tap_sdk_identifier"
    private const val KEY_DEVICE_ID = "device_id"

    /** The same id on every call until the app's data is cleared. */
    @Synchronized
    fun getDeviceId(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }
}
