package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem

internal open class RelationLiteRepositoryUnfollowUser1Result1(private val userId: String) {
    
    open suspend operator fun invoke(): FriendsFollowItem {
        // The id is sent under the sdk_user_id key.
        return RelationLiteRepository.apiService.unfollowUser(mapOf("sdk_user_id" to userId))
    }
}
