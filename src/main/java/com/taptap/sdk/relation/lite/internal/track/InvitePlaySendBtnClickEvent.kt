/*
 * Holds one analytics event as immutable data and hands it to RelationLiteTracker when submit() is
 * called. Callers fill a Builder with chained calls, and build() passes the builder to the private
 * constructor, which copies its six values into the data class. Any value never set stays an empty
 * string or an empty map.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class InvitePlaySendBtnClickEvent(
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

    class Builder {
        internal var action: String = ""; private set
        internal var page: String = ""; private set
        internal var objectType: String = ""; private set
        internal var ctx: Map<String, String> = emptyMap(); private set
        internal var extras: Map<String, String> = emptyMap(); private set
        internal var args: Map<String, String> = emptyMap(); private set
        
        fun action(action: String) = apply { this.action = action }
        
        fun page(page: String) = apply { this.page = page }
        
        // Each put makes a new map with the pair added instead of changing the old one, so a
        // repeated key keeps only its latest value: putCtx("a", "1") then putCtx("a", "2") leaves
        // a=2.
        fun putCtx(key: String, value: String) = apply { this.ctx = this.ctx + (key to value) }
        
        fun objectType(value: String) = apply { this.objectType = value }
        fun putExtras(key: String, value: String) = apply { this.extras = this.extras + (key to value) }
        fun putArgs(key: String, value: String) = apply { this.args = this.args + (key to value) }
        
        fun build() = InvitePlaySendBtnClickEvent(this)
    }
    
    override fun submit() {
        // The tracker takes args before extras, which is a different order from the constructor.
        // Each map is copied with toMutableMap, so anything the tracker changes does not reach the
        // event's own maps.
        RelationLiteTracker.track(action, page, objectType, ctx.toMutableMap(), args.toMutableMap(), extras.toMutableMap())
    }
}
