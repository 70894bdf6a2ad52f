/*
 * Models one click on the user card's invite button as tracking data. Fields are collected with
 * the chained Builder methods and frozen into the data class by build. They are sent to
 * RelationLiteTracker.track when submit is called.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

/**
 * 用户卡片 - 点击邀请按钮埋点事件。
 */
internal data class UserCardInviteBtnClickEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>,
) : TrackEvent {

    /**
     * Only build reaches this constructor, which takes whatever the builder holds at that moment,
     * defaults included.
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
        // The read-only maps are copied into new mutable maps before the call, so the event's own
        // data is not exposed to change.
        RelationLiteTracker.track(
            action = action,
            page = page,
            objectType = objectType,
            ctxMap = ctx.toMutableMap(),
            argsMap = args.toMutableMap(),
            extraMap = extras.toMutableMap()
        )
    }

    /**
     * Each setter returns this builder so calls can chain. The same builder can be reused, since
     * every put creates a new map rather than changing one that an earlier event holds.
     */
    class Builder {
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
            extras = extras + (key to value)
            return this
        }

        fun putArgs(key: String, value: String): Builder {
            // A repeated key replaces the earlier value instead of adding a second entry.
            args = args + (key to value)
            return this
        }

        fun build(): UserCardInviteBtnClickEvent = UserCardInviteBtnClickEvent(this)
    }
}
