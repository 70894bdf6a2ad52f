package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList

internal open class RelationLiteRepositoryGetFansList1Result1(private val nextPage: String) {
    
    open suspend operator fun invoke(): RelationLiteUserList {
        val url = "$baseUrl/friend-lite/v1/fans-by-me"
        // An empty token means the first page. Any other value is sent as continuation_token to
        // fetch the next page.
        return if (nextPage.isNotEmpty()) {
            RelationLiteRepository.apiService.getRelationLiteUserList(url, mapOf("continuation_token" to nextPage))
        } else {
            RelationLiteRepository.apiService.getRelationLiteUserList(url)
        }
    }
}
