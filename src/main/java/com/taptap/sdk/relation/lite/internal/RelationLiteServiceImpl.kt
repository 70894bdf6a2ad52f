/*
 * Lets other modules send a game invite. inviteGame builds a game_invite sharing card and sends it
 * as a message to the user's thread through RelationLiteRepository. It gives feedback only when
 * the send fails.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.relation.lite.internal.model.MessageParams
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.MessageSharingReq
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult

import java.util.UUID

/**
 * What other modules (the profile card) may ask of relation-lite.
 */
internal class RelationLiteServiceImpl : RelationLiteService {

    /**
     * Sends [userId] a game invite, as the user card's invite button does. Only a failure is
     * shown, as a toast with the error message.
     */
    override fun inviteGame(userId: String) {
        // The card is first encoded to a JSON string, because MessageShareRequest is given sharing
        // as a string.
        val sharing = TapJson.json.encodeToString(
            MessageSharingReq.serializer(),
            MessageSharingReq(messageParams = MessageParams("game_invite"))
        )
        // A new UUID per inviteGame call tells sends apart, while retries of one call reuse it
        // because the request is built once.
        RelationLiteRepository.sendSharingMessage(
            MessageShareRequest(
                threadId = userId,
                threadType = "user",
                sharing = sharing,
                sendId = UUID.randomUUID().toString()
            ),
            object : TapTapCallback<SendSharingMessageResult> {
                override fun onSuccess(result: SendSharingMessageResult) {
                }

                override fun onFail(exception: TapTapException) {
                    // Runs on the repository's thread rather than the main thread.
                    showToast(exception.message)
                }
            }
        )
    }
}
