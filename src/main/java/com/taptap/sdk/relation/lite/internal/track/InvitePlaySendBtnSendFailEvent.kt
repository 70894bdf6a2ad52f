/*
 * Stores one analytics event's action, page, object type and three string maps, and forwards them
 * to RelationLiteTracker through submit(). A Builder collects the values, and build() copies them
 * into the data class through the private constructor. Fields the caller leaves unset are sent as
 * empty strings or empty maps.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class InvitePlaySendBtnSendFailEvent(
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
        // The getters are internal so the private constructor can read them, and the setters are
        // private so values change only through the chained builder methods below.
        internal var args: Map<String, String> = emptyMap(); private set
        
        fun action(action: String) = apply { this.action = action }
        
        fun page(page: String) = apply { this.page = page }
        
        fun putCtx(key: String, value: String) = apply { this.ctx = this.ctx + (key to value) }
        
        fun objectType(value: String) = apply { this.objectType = value }
        fun putExtras(key: String, value: String) = apply { this.extras = this.extras + (key to value) }
        fun putArgs(key: String, value: String) = apply { this.args = this.args + (key to value) }
        
        fun build() = InvitePlaySendBtnSendFailEvent(this)
    }
    
    override fun submit() {
        // Each map is passed as a new mutable copy, so the tracker cannot alter this event's maps.
        // The argument order is action, page, objectType, ctx, args, extras, with args ahead of
        // extras.
        RelationLiteTracker.track(action, page, objectType, ctx.toMutableMap(), args.toMutableMap(), extras.toMutableMap())
    }
}
