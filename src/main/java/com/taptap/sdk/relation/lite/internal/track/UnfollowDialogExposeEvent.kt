/*
 * Describes the display of the unfollow dialog as a tracking record and sends it when asked. A
 * Builder gathers the strings and key-value maps, build passes the builder to the private
 * constructor, and submit forwards the values to RelationLiteTracker.track.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class UnfollowDialogExposeEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>
) : TrackEvent {

    /**
     * Reads the builder's current values once. Fields that were never set stay as empty strings or
     * empty maps, because no check is made.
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

        /**
         * Each call replaces args with a new map that holds the added pair. For example,
         * putArgs("a","1") followed by putArgs("a","2") leaves args as {a=2}.
         */
        fun putArgs(key: String, value: String): Builder {
            args += key to value
            return this
        }


        /**
         * Can be called more than once. Each call gives an independent snapshot, because later put
         * calls swap in new maps rather than changing the ones already handed out.
         */
        fun build(): UnfollowDialogExposeEvent {
            return UnfollowDialogExposeEvent(this)
        }
    }
}
