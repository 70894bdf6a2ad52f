package com.taptap.sdk.components.support.webview.jsbridge.data.request

import com.taptap.sdk.components.support.webview.jsbridge.JSContext

/**
 *  JS 调用 NATIVE 的请求
 *  @param jsContext 回调页面用的上下文
 *  @param action 处理者名称
 *  @param data 请求数据（JSON）
 */
class JS2NativeRequest(
    val jsContext: JSContext,
    val action: String,
    val data: String
)
