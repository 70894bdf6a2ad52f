/*
 * Module-wide callback that takes a single result code; the code alone tells the outcome.
 */
package com.taptap.sdk.relation.lite.internal

/**
 * Told about results that concern the whole module, e.g. 700001 (not logged in) or 700002 (no
 * user_friends scope).
 */
interface TapTapRelationLiteCallback {
    fun onRelationLiteResult(code: Int)
}
