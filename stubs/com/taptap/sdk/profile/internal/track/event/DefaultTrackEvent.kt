// Stand-in for the game-services SDK's profile internals (not the SDK): the profile card's events go to
// relation-lite's business log.
package com.taptap.sdk.profile.internal.track.event

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

class DefaultTrackEvent private constructor(
    val action: String,
    val page: String,
    val objectType: String,
    val ctx: Map<String, String>,
    val extras: Map<String, String>,
    val args: Map<String, String>
) {

    /** Copies are sent, so repeated submits send the same values. */
    fun submit() {
        RelationLiteTracker.track(
            action = action,
            page = page,
            objectType = objectType,
            ctxMap = ctx.toMutableMap(),
            argsMap = args.toMutableMap(),
            extraMap = extras.toMutableMap()
        )
    }

    class Builder(private val action: String) {
        private var page = ""
        private var objectType = ""
        private val ctx = mutableMapOf<String, String>()
        private val extras = mutableMapOf<String, String>()
        private val args = mutableMapOf<String, String>()

        fun page(page: String) = apply { this.page = page }
        fun objectType(objectType: String) = apply { this.objectType = objectType }
        fun putCtx(key: String, value: String) = apply { ctx[key] = value }
        fun putExtras(key: String, value: String) = apply { extras[key] = value }
        fun putArgs(key: String, value: String) = apply { args[key] = value }

        fun build() = DefaultTrackEvent(action, page, objectType, ctx.toMap(), extras.toMap(), args.toMap())
    }
}
