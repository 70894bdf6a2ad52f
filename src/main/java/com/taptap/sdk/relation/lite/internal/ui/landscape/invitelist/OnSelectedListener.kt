/*
 * Callback for selection changes in the landscape invite list. Both methods have empty bodies, so
 * an implementer overrides only what it needs.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import com.taptap.sdk.relation.lite.internal.model.FriendsListItem

/**
 * Selection changes of the landscape invite list and send strip. isEmpty says whether the
 * selection is now empty; isSearch whether the change came from search results.
 */
internal interface OnSelectedListener {
    fun onSelected(selectedFriend: FriendsListItem, isEmpty: Boolean = false, isSearch: Boolean = false) {}

    /**
     * isEmpty has no default here, unlike in onSelected, so every unselect call must say whether
     * the selection is now empty.
     */
    fun onUnselected(unselectedFriend: FriendsListItem, isEmpty: Boolean, isSearch: Boolean = false) {}
}
