package com.taptap.sdk.components.support.webview.jsbridge.data.response

import kotlinx.serialization.Serializable

/**
 *  页面所需的公共参数
 *  @param ua 埋点 UA
 *  @param did 设备 id
 */
@Serializable
data class CommonResponse(
    val ua: String,
    val sdkTy: String,
    val sdkTyV: String,
    val sdkV: String,
    val osTy: String,
    val clientId: String,
    val clientToken: String,
    val accessToken: String?,
    val did: String
)
