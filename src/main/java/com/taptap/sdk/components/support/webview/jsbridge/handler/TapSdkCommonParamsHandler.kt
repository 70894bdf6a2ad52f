/*
 * Answers a bridge request with the SDK's common parameters as JSON text, without reading the
 * request's contents. A CommonResponse is filled from the constructor's options and token plus
 * device and user-agent values, then serialized. The result is reopened as a JSONObject so that a
 * timestamp can be added.
 */
package com.taptap.sdk.components.support.webview.jsbridge.handler

import android.content.Context
import com.taptap.sdk.components.support.webview.jsbridge.JSHandler
import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.CommonResponse
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

class TapSdkCommonParamsHandler(
    override val action: String,
    override val context: Context,
    private val sdkOptions: TapTapSdkOptions,
    private val accessToken: String?,
) : JSHandler {

    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        // Serializing and then parsing back lets a key that CommonResponse lacks be added. A null
        // device id becomes an empty string, and the id is looked up through TapTapKit.context
        // rather than this handler's context.
        val response = JSONObject(
            Json.encodeToString<CommonResponse>(
                CommonResponse(
                    ua = PlatformXUA.getTrackUA(),
                    sdkTy = "Android",
                    sdkTyV = "TapLeaderboard",
                    sdkV = "1.0.0",
                    osTy = "Android",
                    clientId = sdkOptions.clientId,
                    clientToken = sdkOptions.clientToken,
                    accessToken = accessToken,
                    did = TapIdentifierUtil.getDeviceId(TapTapKit.context).orEmpty()
                )
            )
        )

        // Seconds as a string, truncated by integer division: 1_700_000_000_999 ms gives
        // "1700000000".
        response.put("X-Tap-Ts", (TapTime.currentTimeInMillis / 1000).toString())
        // The result is always reported as a success, and data carries the JSON text.
        return JS2NativeResponse(success = true, data = response.toString())
    }
}
