package com.taptap.sdk.relation.lite.internal.model

import kotlinx.serialization.Serializable

/**
 * Inbox state of a friend. No field is read, so every key is skipped on decode.
 */
@Serializable
internal class MessageInboxInfo
