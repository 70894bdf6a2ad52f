package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.relation.lite.internal.model.MessageSendRequest
import com.taptap.sdk.relation.lite.internal.model.SendMessageResult

internal open class RelationLiteRepositorySendMessage1Result1(private val request: MessageSendRequest) {
    
    /**
     * One request per call. Retrying, if any, is left to the caller.
     */
    open suspend operator fun invoke(): SendMessageResult {
        return RelationLiteRepository.apiService.sendMessage(request)
    }
}
