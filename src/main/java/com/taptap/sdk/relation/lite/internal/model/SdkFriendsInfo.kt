package com.taptap.sdk.relation.lite.internal.model

/**
 * A friend in the invite list carries the same keys as a message or profile user.
 */
internal typealias SdkFriendsInfo = SdkUserInfo
