/*
 * Tracks a click on the cancel button of the unfollow dialog. The Builder collects the string
 * fields and key/value pairs, build() snapshots them through the private constructor, and submit()
 * forwards them to RelationLiteTracker. Unset values remain empty strings or empty maps.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class UnfollowDialogCancelBtnClickEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>,
) : TrackEvent {

    /**
     * Only reachable through Builder.build(). Because put calls replace the maps instead of
     * mutating them, this event stays independent of later builder use.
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
        // The tracker receives objectType third and args before extras, each map as a new mutable
        // copy of this event's data.
        RelationLiteTracker.track(
            action,
            page,
            objectType,
            ctx.toMutableMap(),
            args.toMutableMap(),
            extras.toMutableMap()
        )
    }

    /**
     * A Builder is not locked after build(), so one can produce several events with a growing set
     * of keys.
     */
    class Builder {
        internal var action: String = ""
        internal var page: String = ""
        internal var objectType: String = ""
        internal var ctx: Map<String, String> = mapOf()
        internal var extras: Map<String, String> = mapOf()
        internal var args: Map<String, String> = mapOf()
        fun action(action: String): Builder {
            this.action = action
            return this
        }

        fun page(page: String): Builder {
            this.page = page
            return this
        }

        fun putCtx(key: String, value: String): Builder {
            this.ctx = ctx.plus(key to value)
            return this
        }

        fun objectType(value: String): Builder {
            objectType = value
            return this
        }

        fun putExtras(key: String, value: String): Builder {
            this.extras = extras.plus(key to value)
            return this
        }

        fun putArgs(key: String, value: String): Builder {
            // Later puts for the same key win, e.g. putArgs("a","1"), then putArgs("a","3") sends
            // a=3.
            this.args = args.plus(key to value)
            return this
        }

        fun build(): UnfollowDialogCancelBtnClickEvent {
            return UnfollowDialogCancelBtnClickEvent(this)
        }
    }
}
