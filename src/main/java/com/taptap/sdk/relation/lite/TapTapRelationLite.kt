/*
 * Exposes the relation-lite features as static calls and forwards each one unchanged to
 * TapRelationLiteInternal, which holds the callbacks and does the work. registerModule hands
 * RelationLiteModule to the SDK's module registry. The callback methods come in add and remove
 * pairs, and list and sync calls report through the callback passed in.
 */
package com.taptap.sdk.relation.lite

import android.net.Uri

import com.taptap.sdk.initializer.TapTapSdk
import com.taptap.sdk.relation.lite.internal.RelationLiteModule
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationLiteInviteCallback
import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback

/**
 * The game's entry to relation-lite: friends, following and fans lists, invites and the user card.
 * Those need a signed-in player; without one the relation callbacks get 700001.
 */
object TapTapRelationLite {

    /**
     * Lets the SDK init set the module up (client id, region, services). Call once, before or
     * after TapTapSdk.init.
     */
    @JvmStatic
    fun registerModule() {
        // Registration is the only step taken here; setup happens when the SDK init reaches the
        // module.
        TapTapSdk.registerModule(RelationLiteModule)
    }

    /**
     * JvmStatic on each method lets Java call TapTapRelationLite.method() directly instead of
     * going through INSTANCE.
     */
    @JvmStatic
    fun registerRelationLiteCallback(callback: TapTapRelationLiteCallback) {
        TapRelationLiteInternal.registerRelationLiteCallback(callback)
    }

    @JvmStatic
    fun unregisterRelationLiteCallback(callback: TapTapRelationLiteCallback) {
        TapRelationLiteInternal.unregisterRelationLiteCallback(callback)
    }

    @JvmStatic
    fun registerRelationLiteInviteCallback(callback: TapTapRelationLiteInviteCallback) {
        TapRelationLiteInternal.registerRelationLiteInviteCallback(callback)
    }

    @JvmStatic
    fun unregisterRelationLiteInviteCallback(callback: TapTapRelationLiteInviteCallback) {
        TapRelationLiteInternal.unregisterRelationLiteInviteCallback(callback)
    }

    /**
     * Hands an opened invite link (tds<clientId>://invite_game or invite_team) to the invite
     * callbacks. False when the link is not one.
     */
    @JvmStatic
    fun openUrl(uri: Uri?): Boolean = TapRelationLiteInternal.openUrl(uri)

    @JvmStatic
    fun inviteGame() {
        // No arguments are passed on; the invite content is assembled inside
        // TapRelationLiteInternal.
        TapRelationLiteInternal.inviteGame()
    }

    @JvmStatic
    fun inviteTeam(teamId: String) {
        // teamId is forwarded unchanged, and this layer does not check it.
        TapRelationLiteInternal.inviteTeam(teamId)
    }

    /**
     * JvmOverloads drops the defaulted token to add a Java overload that takes only the callback;
     * from Kotlin, leaving the token out needs callback passed by name.
     */
    @JvmStatic
    @JvmOverloads
    fun getFriendsList(nextPageToken: String = "", callback: TapTapRelationRequestCallback) {
        TapRelationLiteInternal.getFriendsList(nextPageToken, callback)
    }

    /**
     * Same overload shape as getFriendsList: the token defaults, the callback does not.
     */
    @JvmStatic
    @JvmOverloads
    fun getFollowingList(nextPageToken: String = "", callback: TapTapRelationRequestCallback) {
        TapRelationLiteInternal.getFollowingList(nextPageToken, callback)
    }

    @JvmStatic
    @JvmOverloads
    fun getFansList(nextPageToken: String = "", callback: TapTapRelationRequestCallback) {
        TapRelationLiteInternal.getFansList(nextPageToken, callback)
    }

    /**
     * JvmOverloads adds an overload without the callback, which is then null; action is passed on
     * exactly as given.
     */
    @JvmStatic
    @JvmOverloads
    fun syncRelationshipWithOpenId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String,
        callback: TapTapRelationRequestCallback? = null
    ) {
        TapRelationLiteInternal.syncRelationshipWithOpenId(action, nickname, friendNickname, friendOpenId, callback)
    }

    /**
     * Same shape as the openId variant, with the friend identified by unionId instead.
     */
    @JvmStatic
    @JvmOverloads
    fun syncRelationshipWithUnionId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendUnionId: String,
        callback: TapTapRelationRequestCallback? = null
    ) {
        TapRelationLiteInternal.syncRelationshipWithUnionId(action, nickname, friendNickname, friendUnionId, callback)
    }

    /**
     * Goes through TapRelationLiteInternal rather than calling TapTapProfile directly.
     */
    @JvmStatic
    fun showTapUserProfile(openId: String, unionId: String) {
        TapRelationLiteInternal.showTapUserProfile(openId, unionId)
    }
}
