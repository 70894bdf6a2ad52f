package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.relation.lite.internal.model.UserProfile

internal open class RelationLiteRepositoryGetUserProfile1Result1(private val openId: String, private val unionId: String) {
    
    open suspend operator fun invoke(): UserProfile {
        // Both ids are always sent, even when one of them is empty.
        return RelationLiteRepository.apiService.fetchUserProfile(
            mapOf(
                "open_id" to openId,
                "union_id" to unionId
            )
        )
    }
}
