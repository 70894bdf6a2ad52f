// Stand-in for the game-services SDK's profile internals (not the SDK): who the signed-in player is.
package com.taptap.sdk.profile.internal.utils

import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

object LoginHelper {

    /** True when signed in and a non-empty [openId] or [unionId] is the signed-in player's. */
    @JvmStatic
    fun isPlayerSelf(openId: String, unionId: String): Boolean {
        val account = ServiceManagerComponent.getServiceInstance(LoginService::class.java)
            ?.getCurrentTapAccount() ?: return false
        return (openId.isNotEmpty() && openId == account.openId) ||
            (unionId.isNotEmpty() && unionId == account.unionId)
    }
}
