// Stand-in for the game-services SDK core's init-config service (not the SDK): answers from the config given at init.
package com.taptap.sdk.initializer.internal

import com.taptap.sdk.initializer.TapSdkServerConfig
import com.taptap.sdk.initializer.api.service.InitializerService

internal class InitializerServiceImpl(private val config: TapSdkServerConfig) : InitializerService {

    override fun getAppId(): String? = config.appId

    override fun getRelationAddFriendUrl(): String? = config.relationAddFriendUri

    override fun getRelationUrl(type: String): String? = when (type) {
        "uri" -> config.relationUri
        "browser" -> config.relationBrowserUrl
        else -> null
    }
}
