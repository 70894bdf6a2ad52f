package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest

internal open class RelationLiteRepositoryFollowUser1Result1(private val request: UserFollowRequest) {
    
    /**
     * This single call is what the caller retries, so it holds no state between attempts.
     */
    open suspend operator fun invoke(): FriendsFollowItem {
        return RelationLiteRepository.apiService.followUser(request)
    }
}
