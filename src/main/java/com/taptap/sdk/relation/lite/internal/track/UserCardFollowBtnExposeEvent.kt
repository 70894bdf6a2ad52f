/*
 * Represents one exposure of the user card's follow button as tracking data. The Builder gathers
 * the fields, build snapshots them through the private constructor, and submit forwards them to
 * RelationLiteTracker.track. The event itself is immutable once built.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

/**
 * 用户卡片 - 关注按钮曝光埋点事件。
 */
internal data class UserCardFollowBtnExposeEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>,
) : TrackEvent {

    /**
     * Copies the builder's current references. The builder never mutates a map in place, so this
     * event is unaffected by further builder calls.
     */
    private constructor(builder: Builder) : this(
        action = builder.action,
        page = builder.page,
        ctx = builder.ctx,
        objectType = builder.objectType,
        extras = builder.extras,
        args = builder.args,
    )

    override fun submit() {
        // toMutableMap gives the tracker new mutable maps, leaving this event's ctx, args and
        // extras unchanged whatever the tracker does with them.
        RelationLiteTracker.track(
            action = action,
            page = page,
            objectType = objectType,
            ctxMap = ctx.toMutableMap(),
            argsMap = args.toMutableMap(),
            extraMap = extras.toMutableMap()
        )
    }

    class Builder {
        /**
         * Code outside the builder can read these fields but can only change them through the
         * chained methods below; an unset string stays empty and an unset map stays empty.
         */
        internal var action: String = ""
            private set
        internal var page: String = ""
            private set
        internal var ctx: Map<String, String> = emptyMap()
            private set
        internal var objectType: String = ""
            private set
        internal var extras: Map<String, String> = emptyMap()
            private set
        internal var args: Map<String, String> = emptyMap()
            private set

        fun action(action: String): Builder {
            this.action = action
            return this
        }

        fun page(page: String): Builder {
            this.page = page
            return this
        }

        fun putCtx(key: String, value: String): Builder {
            ctx = ctx + (key to value)
            return this
        }

        fun objectType(value: String): Builder {
            objectType = value
            return this
        }

        fun putExtras(key: String, value: String): Builder {
            // Builds a new map with the pair added, and an existing key is overwritten:
            // putExtras("a","1") followed by putExtras("a","2") leaves a=2.
            extras = extras + (key to value)
            return this
        }

        fun putArgs(key: String, value: String): Builder {
            args = args + (key to value)
            return this
        }

        fun build(): UserCardFollowBtnExposeEvent = UserCardFollowBtnExposeEvent(this)
    }
}
