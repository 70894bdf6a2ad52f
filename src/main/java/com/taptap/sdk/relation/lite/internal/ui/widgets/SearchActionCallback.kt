package com.taptap.sdk.relation.lite.internal.ui.widgets

import android.widget.EditText

/**
 * Actions of SearchWidget. Every method has an empty default, so implementers override only the
 * ones they need.
 */
internal interface SearchActionCallback {
    /** The search field got focus. */
    fun onStartSearching() {}

    /** The text changed; "" after the input was cleared. */
    fun onKeywordChange(keyword: String) {}

    /** Cancel was tapped; edit is the search field. */
    fun onCancelSearch(edit: EditText) {}

    /** The clear icon was tapped. */
    fun onClearInput() {}
}
