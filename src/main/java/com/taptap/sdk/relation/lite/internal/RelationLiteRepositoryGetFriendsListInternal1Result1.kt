package com.taptap.sdk.relation.lite.internal

import android.net.Uri

import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.relation.lite.internal.model.FriendsList

internal open class RelationLiteRepositoryGetFriendsListInternal1Result1(private val nextPage: String) {
    
    open suspend operator fun invoke(): FriendsList {
        // Here nextPage is a full URL rather than a token. An empty value falls back to the fixed
        // first-page endpoint.
        return if (nextPage.isNotEmpty()) {
            RelationLiteRepository.apiService.getFriendsList(Uri.parse(nextPage).toString())
        } else {
            RelationLiteRepository.apiService.getFriendsList("$baseUrl/friend/v1/list-by-me")
        }
    }
}
