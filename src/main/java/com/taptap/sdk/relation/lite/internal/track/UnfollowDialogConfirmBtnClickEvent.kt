/*
 * Builds and sends one tracking record for a click on the confirm button of the unfollow dialog.
 * Callers fill a Builder through chained setters, call build, then call submit, which hands the
 * six values to RelationLiteTracker.track. Nothing is sent until submit runs, and the event keeps
 * no state beyond its constructor values.
 */
package com.taptap.sdk.relation.lite.internal.track

import com.taptap.sdk.relation.lite.internal.RelationLiteTracker

data class UnfollowDialogConfirmBtnClickEvent(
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

    override fun submit() {
        // Arguments go in the order action, page, objectType, ctx, args, extras, which differs
        // from the constructor order, so args and extras must not be swapped here. Each map is
        // copied with toMutableMap, so the tracker gets its own mutable maps.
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
            // Plus-assign on a read-only Map builds a new map, so an event that is already built
            // keeps its old ctx. A repeated key overwrites the earlier value.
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


        fun build(): UnfollowDialogConfirmBtnClickEvent {
            return UnfollowDialogConfirmBtnClickEvent(this)
        }
    }
}
