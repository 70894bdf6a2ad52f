// Stand-in for the game-services SDK core's server-side app config (not the SDK): the values the real init gets
// from its server, given here by the game (or a test) at init.
package com.taptap.sdk.initializer

data class TapSdkServerConfig @JvmOverloads constructor(
    val appId: String? = null,
    /** App-scheme link to the add-friend page of the game-services app. */
    val relationAddFriendUri: String? = null,
    /** App-scheme link to the relation page of the game-services app. */
    val relationUri: String? = null,
    /** Web link to the relation page. */
    val relationBrowserUrl: String? = null
)
