/*
 * Records an unfollow action as a tracking event. The data class carries action, page, objectType
 * and three string maps, and its nested Builder lets callers set these one at a time before build.
 * submit pushes the values to RelationLiteTracker.track. Building and sending are separate steps,
 * so an event can be built first and submitted later, or submitted more than once.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class UnfollowEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>
) : TrackEvent {

    private constructor(builder: Builder) : this(
        builder.action,
        builder.page,
        builder.ctx,
        builder.objectType,
        builder.extras,
        builder.args
    )

    /**
     * Sends copies of the three maps, so any edits the tracker makes to them never reach this
     * event. Note that args is passed before extras.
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

    class Builder {
        /**
         * Each setter is private to the Builder, so values change only through the chained
         * methods. Those methods return this, which allows calls like
         * Builder().action(x).page(y).build().
         */
        internal var action: String = ""
            private set

        fun action(action: String): Builder {
            this.action = action
            return this
        }

        internal var page: String = ""
            private set

        fun page(page: String): Builder {
            this.page = page
            return this
        }

        internal var ctx: Map<String, String> = emptyMap()
            private set

        fun putCtx(key: String, value: String): Builder {
            ctx += key to value
            return this
        }


        internal var objectType: String = ""
            private set

        fun objectType(value: String): Builder {
            this.objectType = value
            return this
        }

        internal var extras: Map<String, String> = emptyMap()
            private set

        fun putExtras(key: String, value: String): Builder {
            extras += key to value
            return this
        }

        internal var args: Map<String, String> = emptyMap()
            private set

        fun putArgs(key: String, value: String): Builder {
            args += key to value
            return this
        }


        fun build(): UnfollowEvent {
            return UnfollowEvent(this)
        }
    }
}
