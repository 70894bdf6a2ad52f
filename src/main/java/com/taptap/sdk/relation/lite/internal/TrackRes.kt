/*
 * Shared string constants for business-log events, grouped into context keys, parameter keys and
 * event types, so that pages and events use the same spelling.
 */
package com.taptap.sdk.relation.lite.internal

/**
 * Event names and keys of the relation-lite business log.
 */
internal object TrackRes {

    object CtxKey {
        const val UI_STYLE_TYPE = "ui_style_type"
    }

    object ParamsKey {
        const val PAGE = "page"
        const val CTX = "ctx"
        const val OBJECT_TYPE = "object_type"
        const val EXTRA = "extra"
        const val ARGS = "args"
        const val DURATION = "page_duration"
    }

    object Type {
        const val VIEW = "page_view"
        const val VIEW_TIME = "pageTime"
        const val VIEW_OBJECT = "view"
        const val PRESS = "press"
    }
}
