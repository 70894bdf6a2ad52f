// Stand-in for the game-services SDK's login-status listener (not the SDK).
package com.taptap.sdk.login

fun interface TapTapLoginCallback {

    /** [status] is [TapTapLogin.STATUS_LOGGED_IN] or [TapTapLogin.STATUS_LOGGED_OUT]. */
    fun onLoginStatusChange(status: Int)
}
