/*
 * Describes one log event field by field, and submit sends it, so set every value first.
 */
package com.taptap.sdk.relation.lite.internal.track

/**
 * One business-log event; submit() hands it to RelationLiteTracker.track.
 */
interface TrackEvent {
    val action: String
    val page: String
    val ctx: Map<String, String>
    val objectType: String
    val extras: Map<String, String>
    val args: Map<String, String>

    fun submit()
}
