/*
 * Records a search-input click for analytics. A Builder gathers the action, page, object type and
 * three string maps, build() turns them into this immutable data class, and submit() passes them
 * to RelationLiteTracker. Any field that is never set stays an empty string or an empty map.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class SearchInputClickEvent(
    override val action: String,
    override val page: String,
    override val ctx: Map<String, String>,
    override val objectType: String,
    override val extras: Map<String, String>,
    override val args: Map<String, String>,
) : TrackEvent {

    /**
     * This takes the builder's current map references. Each later put call assigns a new map, so
     * this event's contents stay fixed even if the builder is reused.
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
        // The arguments go in the order action, page, objectType, ctx, args, extras, which puts
        // args before extras, unlike the constructor. Each map is a fresh mutable copy, so the
        // tracker cannot change this event.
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
            // plus builds a new map, and a repeated key keeps the later value: putCtx("k","a")
            // then putCtx("k","b") leaves k=b.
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
            this.args = args.plus(key to value)
            return this
        }

        fun build(): SearchInputClickEvent {
            return SearchInputClickEvent(this)
        }
    }
}
