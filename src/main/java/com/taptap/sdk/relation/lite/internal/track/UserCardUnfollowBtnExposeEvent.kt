/*
 * Holds one tracking event's action, page, object type and three string maps, and sends them to
 * RelationLiteTracker.track when submit is called. Callers fill a Builder step by step, and build
 * copies the builder's current values into an immutable event. Each submit hands the tracker fresh
 * mutable copies of the maps, so the event's own maps stay unchanged.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class UserCardUnfollowBtnExposeEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>
) : TrackEvent {

    /**
     * Only build calls this constructor, so an event reflects the builder's state at that moment.
     */
    private constructor(builder: Builder) : this(
        builder.action,
        builder.page,
        builder.ctx,
        builder.objectType,
        builder.extras,
        builder.args
    )

    override fun submit() {
        // The argument order differs from the property order: objectType comes before ctx, and
        // args comes before extras.
        RelationLiteTracker.track(
            action,
            page,
            objectType,
            ctx.toMutableMap(),
            args.toMutableMap(),
            extras.toMutableMap(),
        )
    }

    class Builder {
        internal var action = ""
            private set
        internal var page = ""
            private set
        internal var objectType = ""
            private set
        internal var ctx = mapOf<String, String>()
            private set
        internal var extras = mapOf<String, String>()
            private set
        internal var args = mapOf<String, String>()
            private set

        fun action(action: String) = apply { this.action = action }

        fun page(page: String) = apply { this.page = page }

        /**
         * Each put makes a new map, so a repeated key keeps the last value. For example,
         * putCtx("a","1").putCtx("a","2") gives {a=2}, and maps already given to a built event are
         * not changed.
         */
        fun putCtx(key: String, value: String) = apply { ctx = ctx + (key to value) }

        fun objectType(value: String) = apply { this.objectType = value }

        fun putExtras(key: String, value: String) =
            apply { this.extras = this.extras + (key to value) }

        fun putArgs(key: String, value: String) =
            apply { this.args = this.args + (key to value) }

        fun build() = UserCardUnfollowBtnExposeEvent(this)
    }
}
