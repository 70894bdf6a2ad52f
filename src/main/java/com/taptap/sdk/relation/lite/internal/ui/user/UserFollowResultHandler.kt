/*
 * Turns a successful follow on the user card into a submitted tracking event. handleErrorIfNeeded
 * has an empty body.
 */
package com.taptap.sdk.relation.lite.internal.ui.user

import com.taptap.sdk.relation.lite.internal.base.BaseMessengerFragment
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.track.FollowEvent

/**
 * Reports a successful follow from the user card. The card's follow state is not touched here; it
 * changes only through RelationLiteDataStore.followResult.
 */
internal fun handleUserFollowResult(result: FriendsFollowItem, fragment: BaseMessengerFragment) {
    // The event is tagged with the fragment's trackPage, so it is attributed to whichever screen
    // hosts the card, and it carries the followed user's id.
    FollowEvent.Builder()
        .action("follow")
        .page(fragment.trackPage)
        .objectType("user")
        .putExtras("follow_sdk_user_id", result.userId)
        .build()
        .submit()
}

/**
 * Error handling for a followResult/unfollowResult item. The repository publishes only successful
 * results, so there is nothing to handle.
 */
internal fun handleErrorIfNeeded(item: FriendsFollowItem) {
}
