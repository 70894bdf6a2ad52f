/*
 * Builds and sends the analytics event for a failed invite message send. The Builder gathers the
 * action, page, object type and three key/value maps. build() fixes them in a data class, and
 * submit() passes every value to RelationLiteTracker.track. Because the event is immutable, one
 * built instance can be submitted more than once with identical data.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

internal data class InviteMessageSendFailEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>,
) : TrackEvent {
    /**
     * Private, so the Builder is the only way to create an instance from collected values. Unset
     * builder fields come through as empty strings and empty maps.
     */
    private constructor(builder: Builder) : this(
        builder.action,
        builder.page,
        builder.ctx,
        builder.objectType,
        builder.extras,
        builder.args
    )

    class Builder {
        internal var action: String = ""
            private set
        internal var page: String = ""
            private set
        internal var objectType: String = ""
            private set
        internal var ctx: Map<String, String> = emptyMap()
            private set
        internal var extras: Map<String, String> = emptyMap()
            private set
        internal var args: Map<String, String> = emptyMap()
            private set

        fun action(action: String) = apply { this.action = action }
        fun page(page: String) = apply { this.page = page }
        fun putCtx(key: String, value: String) = apply { ctx = ctx + (key to value) }
        fun objectType(value: String) = apply { this.objectType = value }
        // The assignment swaps in a new map that includes the pair, so the builder never mutates a
        // map an earlier build() already captured. Putting an existing key overwrites its value.
        fun putExtras(key: String, value: String) = apply { extras = extras + (key to value) }
        fun putArgs(key: String, value: String) = apply { args = args + (key to value) }
        fun build() = InviteMessageSendFailEvent(this)
    }

    override fun submit() {
        // The maps are passed in ctx, args, extras order after objectType, which differs from the
        // constructor order. toMutableMap gives the tracker new copies, leaving this event's maps
        // unchanged.
        RelationLiteTracker.track(
            action,
            page,
            objectType,
            ctx.toMutableMap(),
            args.toMutableMap(),
            extras.toMutableMap()
        )
    }
}
