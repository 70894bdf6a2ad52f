// Stand-in for the game-services SDK's sign-in (not the SDK): no sign-in page and no server; a login signs in
// the account of the stand-in's settings (login.properties beside it) with a fresh token for the asked scopes.
package com.taptap.sdk.login

import com.taptap.sdk.initializer.TapTapSdk
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.internal.LoginServiceImpl
import java.util.Properties
import java.util.UUID

/** The account the stand-in signs in as. */
data class TapTapLoginSettings(
    val openId: String,
    val unionId: String
)

object TapTapLogin {

    const val STATUS_LOGGED_IN = 200001
    const val STATUS_LOGGED_OUT = 200002

    /** The account of login.properties; null means there is no account to sign in. */
    @Volatile
    @JvmStatic
    var settings: TapTapLoginSettings? = TapTapLogin::class.java.getResourceAsStream("login.properties")?.use { input ->
        val properties = Properties().apply { load(input) }
        TapTapLoginSettings(properties.getProperty("open_id", ""), properties.getProperty("union_id", ""))
    }

    /**
     * Signs in the [settings] account with [scopes] (e.g. "public_profile", "user_friends"), tells the login
     * listeners [STATUS_LOGGED_IN], then [callback] onSuccess. Fails when the SDK is not initialised or no
     * account is set.
     */
    @JvmStatic
    @JvmOverloads
    fun loginWithScopes(scopes: Array<String>, callback: TapTapCallback<TapTapAccount>? = null) {
        if (TapTapSdk.options == null) {
            callback?.onFail(TapTapException("SDK not initialised"))
            return
        }
        val current = settings
        if (current == null) {
            callback?.onFail(TapTapException("No account set for sign-in"))
            return
        }
        val token = AccessToken(
            kid = UUID.randomUUID().toString(),
            macKey = UUID.randomUUID().toString(),
            scopes = scopes.toSet()
        )
        val account = TapTapAccount(current.openId, current.unionId, token)
        LoginServiceImpl.setAccount(account, STATUS_LOGGED_IN)
        callback?.onSuccess(account)
    }

    /** Signs out and tells the login listeners [STATUS_LOGGED_OUT]; nothing happens when nobody is signed in. */
    @JvmStatic
    fun logout() {
        if (LoginServiceImpl.getCurrentTapAccount() == null) return
        LoginServiceImpl.setAccount(null, STATUS_LOGGED_OUT)
    }

    /** Null while nobody is signed in. */
    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = LoginServiceImpl.getCurrentTapAccount()
}
