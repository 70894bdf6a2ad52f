package com.taptap.sdk.components.support.webview.jsbridge.data.response

/**
 *  JS 调用 NATIVE
 *  @param success 状态
 *  @param errorMsg 错误信息
 */
data class JS2NativeResponse(
    val success: Boolean,
    val data: String? = null,
    val errorMsg: String? = null
)
