// Stand-in for the game-services SDK's login service interface (not the SDK).
package com.taptap.sdk.login.api

import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLoginCallback

interface LoginService {

    /** Null while nobody is signed in. */
    fun getCurrentTapAccount(): TapTapAccount?

    fun registerTapLoginCallback(callback: TapTapLoginCallback)
}
