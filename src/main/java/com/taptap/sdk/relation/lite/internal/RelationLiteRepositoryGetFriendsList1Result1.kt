package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList

internal open class RelationLiteRepositoryGetFriendsList1Result1(private val nextPage: String) {
    
    open suspend operator fun invoke(): RelationLiteUserList {
        val url = "$baseUrl/friend-lite/v1/list-by-me"
        // Pagination matches the fans and following lists: an empty string starts at the first
        // page, anything else is a continuation_token.
        return if (nextPage.isNotEmpty()) {
            RelationLiteRepository.apiService.getRelationLiteUserList(url, mapOf("continuation_token" to nextPage))
        } else {
            RelationLiteRepository.apiService.getRelationLiteUserList(url)
        }
    }
}
