/*
 * Wraps one analytics event as a data class and reports it by calling RelationLiteTracker from
 * submit(). The event is built through Builder, whose chained calls collect a string action, page
 * and object type plus three key-value maps, and build() copies them through the private
 * constructor. Missing values default to empty.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class InvitePlaySendBtnSendSuccessEvent(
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
        
        fun putCtx(key: String, value: String) = apply { this.ctx = this.ctx + (key to value) }
        
        fun objectType(value: String) = apply { this.objectType = value }
        // Adding a key that is already present overwrites its value, because map plus pair
        // replaces the earlier entry. Because each call builds a new map, a map taken from the
        // builder earlier does not change.
        fun putExtras(key: String, value: String) = apply { this.extras = this.extras + (key to value) }
        fun putArgs(key: String, value: String) = apply { this.args = this.args + (key to value) }
        
        fun build() = InvitePlaySendBtnSendSuccessEvent(this)
    }
    
    override fun submit() {
        // toMutableMap gives the tracker fresh copies, so the maps held by this event stay as they
        // were built. Note that args is passed before extras.
        RelationLiteTracker.track(action, page, objectType, ctx.toMutableMap(), args.toMutableMap(), extras.toMutableMap())
    }
}
