package com.taptap.sdk.components.support.webview.jsbridge.data.response

import kotlinx.serialization.Serializable

/**
 *  图片保存状态数据类
 *  @param imageId 图片id
 *  @param localStatus 本地是否保存成功
 *  @param albumStatus 是否保存到相册成功
 */
@Serializable
data class ImageSaveStatusData(
    val imageId: String,
    val localStatus: Boolean? = null,
    val albumStatus: Boolean? = null,
)
