// Stand-in for the game-services SDK's login service (not the SDK): holds the signed-in account and tells the
// listeners when it changes.
package com.taptap.sdk.login.internal

import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLoginCallback
import com.taptap.sdk.login.api.LoginService
import java.util.concurrent.CopyOnWriteArraySet

internal object LoginServiceImpl : LoginService {

    @Volatile
    private var account: TapTapAccount? = null

    private val callbacks = CopyOnWriteArraySet<TapTapLoginCallback>()

    override fun getCurrentTapAccount(): TapTapAccount? = account

    /** Registering the same listener twice keeps one. */
    override fun registerTapLoginCallback(callback: TapTapLoginCallback) {
        callbacks += callback
    }

    fun setAccount(newAccount: TapTapAccount?, status: Int) {
        account = newAccount
        callbacks.forEach { it.onLoginStatusChange(status) }
    }
}
