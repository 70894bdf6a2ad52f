// Stand-in for the game-services SDK core's tracking user-agent (not the SDK): a query string describing app,
// SDK, OS, locale and device.
package com.taptap.sdk.kit.internal.utils

import android.net.Uri
import android.os.Build
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import java.util.Locale

object PlatformXUA {

    private const val SDK_VERSION = "1.0.0"

    fun getTrackUA(): String {
        val context = runCatching { TapTapKit.context }.getOrNull()
        val versionName = context?.let {
            runCatching { it.packageManager.getPackageInfo(it.packageName, 0).versionName }.getOrNull()
        }
        return Uri.Builder()
            .appendQueryParameter("V", "1")
            .appendQueryParameter("PN", context?.packageName.orEmpty())
            .appendQueryParameter("VN", versionName.orEmpty())
            .appendQueryParameter("SDK_V", SDK_VERSION)
            .appendQueryParameter("OS", "Android")
            .appendQueryParameter("OSV", Build.VERSION.RELEASE.orEmpty())
            .appendQueryParameter("LOC", Locale.getDefault().toLanguageTag())
            .appendQueryParameter("DID", context?.let { TapIdentifierUtil.getDeviceId(it) }.orEmpty())
            .build()
            .encodedQuery
            .orEmpty()
    }
}
