/*
 * Receives opened invites split by type; only team invites carry a teamId.
 */
package com.taptap.sdk.relation.lite.internal

/**
 * Receives the invites opened through TapTapRelationLite.openUrl.
 */
interface TapTapRelationLiteInviteCallback {
    fun onGameInviteReceived(openId: String, unionId: String)

    fun onTeamInviteReceived(openId: String, unionId: String, teamId: String)
}
