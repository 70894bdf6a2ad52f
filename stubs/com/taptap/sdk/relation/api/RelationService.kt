// Stand-in for the game-services SDK's full relation module service interface (not the SDK); this app has no
// implementation of it.
package com.taptap.sdk.relation.api

interface RelationService {

    fun inviteGame(userId: String)

    fun chatFriend(userId: String)
}
