package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult

internal open class RelationLiteRepositorySendSharingMessage1Result1(private val request: MessageShareRequest) {
    
    /**
     * Sends the share request once and returns the server result unchanged.
     */
    open suspend operator fun invoke(): SendSharingMessageResult {
        return RelationLiteRepository.apiService.sendSharingMessage(request)
    }
}
