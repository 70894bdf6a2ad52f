// Stand-in for the game-services SDK's relation-lite service interface (not the SDK); the relation-lite module
// implements and registers it.
package com.taptap.sdk.relation.lite.api

interface RelationLiteService {

    fun inviteGame(userId: String)
}
