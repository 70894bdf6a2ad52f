/*
 * Keeps an in-memory friends list that is filled page by page from the repository, and publishes
 * loaded pages, follow and unfollow results, profile-tip visibility and the last user profile
 * through shared flows and fields. On success, fetchFriendsList switches to the relation scope,
 * stores the page and then emits it on initFriendsList or appendFriendsList. All writes to the
 * list go through synchronized methods, and friendsList returns the same backing list as a
 * read-only view.
 */
package com.taptap.sdk.relation.lite.internal.datastore

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.extensions.RelationApiScope
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.FriendsList
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.model.UserProfile

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal object RelationLiteDataStore {

    private val _friendsList = mutableListOf<FriendsListItem>()
    val friendsList: List<FriendsListItem>
        get() = _friendsList

    /**
     * Both flows have no replay and no buffer, so emit suspends until every current collector has
     * taken the page, and a page emitted while nothing is collecting is lost.
     */
    val initFriendsList = MutableSharedFlow<FriendsList>()
    val appendFriendsList = MutableSharedFlow<FriendsList>()

    fun fetchFriendsList(nextPage: String = "", forceUpdate: Boolean = false) {
        // The list is cleared before the request is sent, so readers can see an empty list while
        // the page loads.
        if (forceUpdate) {
            clear()
        }
        RelationLiteRepository.getFriendsListInternal(nextPage, object : TapTapCallback<FriendsList> {
            override fun onSuccess(result: FriendsList) {
                // Storing and emitting in one coroutine keeps each page's store ahead of its emit.
                RelationApiScope.launch {
                    // An empty page token means the first page: replace the list instead of appending
                    if (nextPage.isEmpty()) {
                        setFriendsList(result.list)
                        initFriendsList.emit(result)
                    } else {
                        appendFriendsList(result.list)
                        appendFriendsList.emit(result)
                    }
                }
            }

            override fun onCancel() {
            }

            override fun onFail(exception: TapTapException) {
            }
        })
    }

    @Synchronized
    fun setFriendsList(list: List<FriendsListItem>) {
        // An empty page leaves the list as it was, so an empty first page without forceUpdate
        // keeps the older items.
        if (list.isEmpty()) return
        _friendsList.clear()
        _friendsList.addAll(list)
    }

    @Synchronized
    fun appendFriendsList(list: List<FriendsListItem>) {
        if (list.isEmpty()) return
        _friendsList.addAll(list)
    }

    val followResult = MutableSharedFlow<FriendsFollowItem>()

    val unfollowResult = MutableSharedFlow<FriendsFollowItem>()

    val showUserProfileTips = MutableSharedFlow<Boolean>()

    /**
     * The last profile a user card loaded, or null before the first one.
     */
    @Volatile
    var userProfile: UserProfile? = null
        private set

    fun saveUserProfile(user: UserProfile) {
        userProfile = user
    }


    @Synchronized
    fun clear() {
        _friendsList.clear()
    }
}
