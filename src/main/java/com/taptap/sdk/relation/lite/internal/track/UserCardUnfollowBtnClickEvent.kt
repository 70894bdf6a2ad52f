/*
 * Models a click on a user card's unfollow button as a tracking event and forwards it to
 * RelationLiteTracker. Values go through the Builder, build() produces the immutable data class,
 * and submit() sends the tracker mutable copies, so the event's own maps stay as built.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class UserCardUnfollowBtnClickEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>,
) : TrackEvent {
    /**
     * Copies the builder's state once. Because the builder replaces its maps rather than mutating
     * them, the event does not see later put calls.
     */
    private constructor(builder: Builder) : this(
        action = builder.action,
        page = builder.page,
        ctx = builder.ctx,
        objectType = builder.objectType,
        extras = builder.extras,
        args = builder.args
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

        fun action(action: String): Builder = apply {
            this.action = action
        }

        fun page(page: String): Builder = apply {
            this.page = page
        }

        fun putCtx(key: String, value: String): Builder = apply {
            this.ctx = this.ctx + (key to value)
        }

        fun objectType(value: String): Builder = apply {
            this.objectType = value
        }

        fun putExtras(key: String, value: String): Builder = apply {
            this.extras = this.extras + (key to value)
        }

        // Later values replace earlier ones for the same key: putArgs("id","1").putArgs("id","2")
        // ends as {id=2}.
        fun putArgs(key: String, value: String): Builder = apply {
            this.args = this.args + (key to value)
        }

        // There is no validation, so an unset action, page or objectType arrives as an empty
        // string.
        fun build(): UserCardUnfollowBtnClickEvent = UserCardUnfollowBtnClickEvent(this)
    }

    /**
     * The tracker receives args ahead of extras, in a different order from the fields.
     * toMutableMap gives it copies, not this event's maps.
     */
    override fun submit() {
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
