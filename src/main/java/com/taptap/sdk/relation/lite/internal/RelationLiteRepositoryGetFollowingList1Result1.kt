package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList

internal open class RelationLiteRepositoryGetFollowingList1Result1(private val nextPage: String) {
    
    open suspend operator fun invoke(): RelationLiteUserList {
        val url = "$baseUrl/friend-lite/v1/following-by-me"
        // An empty token fetches the first page. Otherwise the token goes out as
        // continuation_token for the following page.
        return if (nextPage.isNotEmpty()) {
            RelationLiteRepository.apiService.getRelationLiteUserList(url, mapOf("continuation_token" to nextPage))
        } else {
            RelationLiteRepository.apiService.getRelationLiteUserList(url)
        }
    }
}
