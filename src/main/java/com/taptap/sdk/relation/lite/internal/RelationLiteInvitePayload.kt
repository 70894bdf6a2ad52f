package com.taptap.sdk.relation.lite.internal

/**
 * A parsed invite link. type is "invite_game" or "invite_team"; teamId is "" for game invites.
 */
internal data class RelationLiteInvitePayload(
    val scheme: String,
    val type: String,
    val openId: String,
    val unionId: String,
    val teamId: String,
)
