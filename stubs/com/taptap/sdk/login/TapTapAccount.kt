// Stand-in for the game-services SDK's signed-in account (not the SDK).
package com.taptap.sdk.login

/** Token of one sign-in: [kid] identifies it, [macKey] signs requests, [scopes] were granted. */
class AccessToken(
    val kid: String,
    val macKey: String,
    val scopes: Set<String>
)

class TapTapAccount(
    val openId: String,
    val unionId: String,
    val accessToken: AccessToken?
) {
    /** The token the SDK modules use; the same as [accessToken] here. */
    fun getSdkToken(): AccessToken? = accessToken
}
