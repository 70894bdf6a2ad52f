/*
 * Describes the event sent when search input ends. Callers chain Builder setters, call build(),
 * then submit() to forward the fields to RelationLiteTracker. Each put call replaces the builder's
 * map with a new one, so events already built from the same Builder keep their own values.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class SearchInputEndEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>,
) : TrackEvent {

    /**
     * The builder's fields are read once here, so the order of setter calls before build() does
     * not matter.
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
        // ctx, args and extras are copied with toMutableMap() and passed in that order, with args
        // ahead of extras. Mutations by the tracker therefore stay out of the event.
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
         * Unset fields default to empty values, so build() never fails for missing input.
         */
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
            // Adding an existing key overwrites it: putExtras("x","1") then putExtras("x","2")
            // gives x=2.
            this.extras = extras.plus(key to value)
            return this
        }

        fun putArgs(key: String, value: String): Builder {
            this.args = args.plus(key to value)
            return this
        }

        fun build(): SearchInputEndEvent {
            return SearchInputEndEvent(this)
        }
    }
}
