// Stand-in for the game-services SDK core's init-config service interface (not the SDK).
package com.taptap.sdk.initializer.api.service

interface InitializerService {

    fun getAppId(): String?

    fun getRelationAddFriendUrl(): String?

    /** [type] "uri" for the app-scheme link, "browser" for the web link. */
    fun getRelationUrl(type: String): String?
}
