/*
 * Central singleton for the relation-lite features. It keeps relation URLs read from the
 * initializer service and callback registries for relationship results, invites and keyboard
 * changes. It parses invite deep links and holds the latest one until the SDK is initialized and
 * an invite callback exists, and it opens the invite page as a landscape dialog or a portrait
 * activity. Relationship and profile calls are gated on login (and the friends scope where
 * needed), and each public call is tracked as start and then success or fail under a fresh session
 * id. onInit must run before any invite is delivered.
 */
package com.taptap.sdk.relation.lite.internal

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.login.TapTapLoginCallback
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.profile.support.TapTapProfile
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.extensions.appendSessionPlaceholder
import com.taptap.sdk.relation.lite.internal.ui.portrait.PortraitMessengerActivity
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

internal object TapRelationLiteInternal {

    /**
     * Values for the "KEY_TARGET_PAGE" extra; inviteGame and inviteTeam both send
     * PAGE_INVITE_LIST.
     */
    const val PAGE_INVITE_LIST = 1
    const val PAGE_USER_PROFILE = 2

    /**
     * Filled by doOnLoggedIn, inviteGame and inviteTeam; each becomes an empty string when the
     * initializer service returns null.
     */
    var tapAppId = ""
    /**
     * Not assigned in this object but read by isValidInviteScheme; while it is empty, every invite
     * scheme is rejected.
     */
    var clientId = ""
    /**
     * Built from getRelationUrl("browser") and given a session placeholder with the flag true,
     * while goTapUri comes from getRelationUrl("uri") and uses the default form.
     */
    var goTapUrl = ""
    var goTapUri = ""
    var goTapAddFriendUri = ""
    /**
     * Defaults to CN and is not changed or read by the code here.
     */
    var region: RegionType = RegionType.CN

    /**
     * Resolved through the ServiceManagerComponent.inject delegate on first access rather than at
     * object creation.
     */
    private val initializerService: InitializerService by ServiceManagerComponent.inject()
    /**
     * Stays false until onInit; until then openUrl skips the scheme check and the flush keeps the
     * pending payload instead of delivering or dropping it.
     */
    private var didInit = false

    private val loginService: LoginService by ServiceManagerComponent.inject()

    /**
     * The flag is set before flushing because the flush returns early while didInit is false, so
     * an invite opened before init is delivered or discarded here.
     */
    fun onInit() {
        didInit = true
        flushPendingInvitePayloadsIfNeeded()
        // Registering the login callback makes a later successful login refresh the relation URLs
        // through doOnLoggedIn.
        loginService.registerTapLoginCallback(loginCallback)
    }

    /**
     * Re-reads the app id and relation URLs; inviteGame and inviteTeam repeat the same steps so
     * the page they open sees current values.
     */
    fun doOnLoggedIn() {
        tapAppId = initializerService.getAppId()?.toString() ?: ""
        goTapAddFriendUri = initializerService.getRelationAddFriendUrl() ?: ""
        goTapUri = initializerService.getRelationUrl("uri") ?: ""
        goTapUrl = initializerService.getRelationUrl("browser") ?: ""

        // The placeholder is appended only to non-empty URLs, so a missing URL stays an empty
        // string.
        if (goTapUri.isNotEmpty()) {
            goTapUri = goTapUri.appendSessionPlaceholder()
        }
        if (goTapUrl.isNotEmpty()) {
            goTapUrl = goTapUrl.appendSessionPlaceholder(true)
        }
    }

    // region Callback (Relationship)
    private val relationLiteCallbacks = mutableListOf<TapTapRelationLiteCallback>()

    /**
     * Duplicates are detected with contains, which uses equals; a second registration leaves the
     * list unchanged and is tracked as a failure.
     */
    fun registerRelationLiteCallback(callback: TapTapRelationLiteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("registerRelationLiteCallback", sessionId)

        if (!relationLiteCallbacks.contains(callback)) {
            RelationLiteTracker.trackSuccess("registerRelationLiteCallback", sessionId)
            relationLiteCallbacks.add(callback)
        } else {
            RelationLiteTracker.trackFail(
                "registerRelationLiteCallback",
                sessionId,
                null,
                "callback has already registered"
            )
        }
    }

    /**
     * Tracked as success even when the callback was never registered, because remove simply
     * returns false in that case.
     */
    fun unregisterRelationLiteCallback(callback: TapTapRelationLiteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("unregisterRelationLiteCallback", sessionId)

        relationLiteCallbacks.remove(callback)

        RelationLiteTracker.trackSuccess("unregisterRelationLiteCallback", sessionId)
    }
    // endregion

    // region Callback (Invite)
    private val relationLiteInviteCallbacks = mutableListOf<TapTapRelationLiteInviteCallback>()
    /**
     * Holds at most one invite; a newer openUrl replaces an older payload that has not yet been
     * delivered.
     */
    private var pendingInvitePayload: RelationLiteInvitePayload? = null

    fun registerRelationLiteInviteCallback(callback: TapTapRelationLiteInviteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("registerRelationLiteInviteCallback", sessionId)

        if (!relationLiteInviteCallbacks.contains(callback)) {
            relationLiteInviteCallbacks.add(callback)
            // Adding a callback flushes a waiting invite, so a link opened before any callback
            // existed reaches the callbacks registered at this moment, including this one;
            // callbacks registered later never see it because the payload is cleared.
            flushPendingInvitePayloadsIfNeeded()
            RelationLiteTracker.trackSuccess("registerRelationLiteInviteCallback", sessionId)
        } else {
            RelationLiteTracker.trackFail(
                "registerRelationLiteInviteCallback",
                sessionId,
                null,
                "callback has already registered"
            )
        }
    }

    fun unregisterRelationLiteInviteCallback(callback: TapTapRelationLiteInviteCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("unregisterRelationLiteInviteCallback", sessionId)

        relationLiteInviteCallbacks.remove(callback)

        RelationLiteTracker.trackSuccess("unregisterRelationLiteInviteCallback", sessionId)
    }

    /**
     * Handles an invite URL and queues the parsed payload for callback.
     *
     * If the callback has not been registered yet, the parsed payload is held until
     * a callback is added or the SDK initialization completes.
     *
     * @param uri The invite URL from open-in-app scheme.
     * @return `true` if a valid payload is parsed and accepted; otherwise `false`.
     */
    fun openUrl(uri: Uri?): Boolean {
        val payload = parseInvitePayload(uri) ?: return false
        // Before init clientId may not be set yet, so the scheme check is deferred to the flush
        // instead of rejecting the link now.
        if (didInit && !isValidInviteScheme(payload.scheme)) {
            return false
        }
        pendingInvitePayload = payload
        flushPendingInvitePayloadsIfNeeded()
        return true
    }

    private fun flushPendingInvitePayloadsIfNeeded() {
        // Nothing is delivered or dropped before init; the payload simply waits.
        if (!didInit) return

        pendingInvitePayload?.let { payload ->
            if (!isValidInviteScheme(payload.scheme)) {
                pendingInvitePayload = null
                return
            }

            // With no invite callbacks the payload stays pending until
            // registerRelationLiteInviteCallback flushes again.
            if (relationLiteInviteCallbacks.isNotEmpty()) {
                // Cleared before dispatch so each payload is delivered once; the array copy lets a
                // callback unregister itself during iteration without breaking the loop.
                pendingInvitePayload = null
                relationLiteInviteCallbacks.toTypedArray().forEach {
                    // parseInvitePayload only yields "invite_game" or "invite_team", so every
                    // other payload is a game invite.
                    if (payload.type == "invite_team") {
                        it.onTeamInviteReceived(
                            payload.openId,
                            payload.unionId,
                            payload.teamId
                        )
                    } else {
                        it.onGameInviteReceived(payload.openId, payload.unionId)
                    }
                }
            }
        }
    }

    private fun parseInvitePayload(uri: Uri?): RelationLiteInvitePayload? {
        val scheme = uri?.scheme ?: return null
        val schemeLowered = scheme.lowercase()
        if (!schemeLowered.startsWith("tds")) return null

        val type = when (uri.host?.lowercase()) {
            "invite_game" -> "invite_game"
            "invite_team" -> "invite_team"
            else -> return null
        }

        // Read with the helper below so that a literal '+' in an id is not turned into a space.
        val openId = uri.getQueryParameterPreservingPlus("open_id")
        val unionId = uri.getQueryParameterPreservingPlus("union_id")
        val teamId = uri.getQueryParameterPreservingPlus("team_id")
        if (openId.isEmpty() && unionId.isEmpty()) return null
        if (type == "invite_team" && teamId.isEmpty()) return null

        return RelationLiteInvitePayload(
            scheme = scheme,
            type = type,
            openId = openId,
            unionId = unionId,
            teamId = teamId
        )
    }

    /**
     * Splits the raw query on '&' and decodes each key; the first match wins, a key without '='
     * yields "", and a missing key or query yields "". Uri.decode expands %XX escapes but keeps
     * '+', so "open_id=a%2Bb+c&open_id=x" gives "a+b+c".
     */
    private fun Uri.getQueryParameterPreservingPlus(key: String): String {
        val encodedQuery = this.encodedQuery ?: return ""

        for (pair in encodedQuery.split("&")) {
            val separatorIndex = pair.indexOf("=")
            val encodedKey = if (separatorIndex >= 0) pair.substring(0, separatorIndex) else pair
            if (Uri.decode(encodedKey) == key) {
                val encodedValue = if (separatorIndex >= 0) pair.substring(separatorIndex + 1) else ""
                return Uri.decode(encodedValue)
            }
        }

        return ""
    }

    /**
     * The expected scheme is "tds" plus clientId, lowercased, compared with the lowercased input;
     * clientId "AbC" accepts "TDSABC", and a null scheme or empty clientId always gives false.
     */
    private fun isValidInviteScheme(scheme: String?): Boolean {
        val validScheme = if (clientId.isEmpty()) {
            return false
        } else {
            ("tds$clientId".lowercase())
        }
        return scheme?.lowercase() == validScheme
    }
    // endregion

    // region Parent
    fun notifyRelationLiteResult(code: Int) {
        // Iterates over an array copy so callbacks may unregister while being notified; codes used
        // in this object are 700001 for not logged in and 700002 for a missing user_friends scope.
        relationLiteCallbacks.toTypedArray().forEach {
            it.onRelationLiteResult(code)
        }
    }
    // endregion

    // region Callback (Keyboard)
    private val keyboardChangeCallbacks = mutableListOf<KeyboardChangeCallback>()

    fun notifyKeyboardShow() {
        try {
            logInfo("Keyboard shown")
            // The list is copied under its own monitor and callbacks run outside the lock; an
            // exception from one callback is caught and logged, and the remaining callbacks are
            // skipped for that event.
            val callbacks = synchronized(keyboardChangeCallbacks) {
                keyboardChangeCallbacks.toList()
            }
            callbacks.forEach { it.onKeyboardShow() }
        } catch (e: Exception) {
            logInfo("Error notifying keyboard show: ${e.message}")
        }
    }

    fun notifyKeyboardHidden() {
        try {
            logInfo("Keyboard hidden")
            val callbacks = synchronized(keyboardChangeCallbacks) {
                keyboardChangeCallbacks.toList()
            }
            callbacks.forEach { it.onKeyboardHidden() }
        } catch (e: Exception) {
            logInfo("Error notifying keyboard hidden: ${e.message}")
        }
    }

    /**
     * Both heights are passed to every callback unchanged; failures are logged as in the show and
     * hide notifications.
     */
    fun notifyKeyboardHeightChange(totalBottomHeight: Int, keyboardHeight: Int) {
        try {
            val callbacks = synchronized(keyboardChangeCallbacks) {
                keyboardChangeCallbacks.toList()
            }
            callbacks.forEach {
                it.onKeyboardHeightChanged(totalBottomHeight, keyboardHeight)
            }
        } catch (e: Exception) {
            logInfo("Error notifying keyboard height change: ${e.message}")
        }
    }

    fun registerKeyboardChangeCallback(callback: KeyboardChangeCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("registerKeyboardChangeCallback", sessionId)
        // A duplicate registration is tracked as a failure and is not added a second time.
        if (!keyboardChangeCallbacks.contains(callback)) {
            RelationLiteTracker.trackSuccess("registerKeyboardChangeCallback", sessionId)
            keyboardChangeCallbacks.add(callback)
        } else {
            RelationLiteTracker.trackFail(
                "registerKeyboardChangeCallback",
                sessionId,
                null,
                "callback has already registered"
            )
        }
    }

    fun unregisterKeyboardChangeCallback(callback: KeyboardChangeCallback) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("unregisterKeyboardChangeCallback", sessionId)
        // Success is tracked before the removal and regardless of whether the callback was
        // registered.
        RelationLiteTracker.trackSuccess("unregisterKeyboardChangeCallback", sessionId)
        keyboardChangeCallbacks.remove(callback)
    }
    // endregion

    // region UI
    fun inviteGame() {
        // URLs are refreshed before the login check so the invite page reads values that match the
        // current session.
        tapAppId = initializerService.getAppId()?.toString() ?: ""
        goTapAddFriendUri = initializerService.getRelationAddFriendUrl() ?: ""
        goTapUri = initializerService.getRelationUrl("uri") ?: ""
        goTapUrl = initializerService.getRelationUrl("browser") ?: ""

        if (goTapUri.isNotEmpty()) {
            goTapUri = goTapUri.appendSessionPlaceholder()
        }
        if (goTapUrl.isNotEmpty()) {
            goTapUrl = goTapUrl.appendSessionPlaceholder(true)
        }

        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("inviteGame", sessionId)

        // When not logged in, no page opens; relation callbacks get 700001 and the call is tracked
        // as failed.
        if (checkLogin()) {
            val context = TapTapKit.context
            if (isLandscape()) {
                val intent = Intent(context, RelationDialogActivity::class.java)
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val activityBundle = Bundle()
                activityBundle.putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
                intent.putExtras(activityBundle)
                context.startActivity(intent)
            } else {
                // Only the portrait path passes a custom slide-up enter and slide-down exit
                // animation; the landscape dialog starts with defaults.
                val optionsBundle = ActivityOptions.makeCustomAnimation(
                    context,
                    R.anim.anim_portrait_slide_enter_bottom_top,
                    R.anim.anim_portrait_slide_exit_top_bottom
                ).toBundle()
                val intent = Intent(context, PortraitMessengerActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val activityBundle = Bundle()
                activityBundle.putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
                intent.putExtras(activityBundle)
                context.startActivity(intent, optionsBundle)
            }
            RelationLiteTracker.trackSuccess("inviteGame", sessionId)
        } else {
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("inviteGame", sessionId, null, "not login")
        }
    }

    /**
     * Shows the team invite page for the given team ID.
     *
     * @param teamId The current or target team ID for the invite page.
     */
    fun inviteTeam(teamId: String) {
        // Same refresh and launch flow as inviteGame, with the team id also put under
        // "KEY_TEAM_ID" in both orientations.
        tapAppId = initializerService.getAppId()?.toString() ?: ""
        goTapAddFriendUri = initializerService.getRelationAddFriendUrl() ?: ""
        goTapUri = initializerService.getRelationUrl("uri") ?: ""
        goTapUrl = initializerService.getRelationUrl("browser") ?: ""

        if (goTapUri.isNotEmpty()) {
            goTapUri = goTapUri.appendSessionPlaceholder()
        }
        if (goTapUrl.isNotEmpty()) {
            goTapUrl = goTapUrl.appendSessionPlaceholder(true)
        }

        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("inviteTeam", sessionId)

        if (checkLogin()) {
            val context = TapTapKit.context
            if (isLandscape()) {
                val intent = Intent(context, RelationDialogActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val activityBundle = Bundle()
                activityBundle.putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
                activityBundle.putString("KEY_TEAM_ID", teamId)
                intent.putExtras(activityBundle)
                context.startActivity(intent)
            } else {
                val optionsBundle = ActivityOptions.makeCustomAnimation(
                    context,
                    R.anim.anim_portrait_slide_enter_bottom_top,
                    R.anim.anim_portrait_slide_exit_top_bottom
                ).toBundle()
                val intent = Intent(context, PortraitMessengerActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val activityBundle = Bundle()
                activityBundle.putInt("KEY_TARGET_PAGE", PAGE_INVITE_LIST)
                activityBundle.putString("KEY_TEAM_ID", teamId)
                intent.putExtras(activityBundle)
                context.startActivity(intent, optionsBundle)
            }
            RelationLiteTracker.trackSuccess("inviteTeam", sessionId)
        } else {
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("inviteTeam", sessionId, null, "not login")
        }
    }
    // endregion

    // region Relationship API
    fun getFriendsList(
        nextPageToken: String = "",
        callback: TapTapRelationRequestCallback
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("getFriendsList", sessionId)

        // Login is checked before scope, so a logged-out user always gets 700001 and never 700002;
        // in both cases the caller's callback and the registered relation callbacks are notified.
        if (!checkLogin()) {
            callback.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("getFriendsList", sessionId, null, "not login")
            return
        }
        if (!checkFriendsScope()) {
            notifyRelationLiteResult(700002)
            callback.onRequestError(
                700002,
                "no user_friends scope"
            )
            RelationLiteTracker.trackFail(
                "getFriendsList",
                sessionId,
                null,
                "no user_friends scope"
            )
            return
        }

        // The session id travels with the caller's callback into GetFriendsListCallback, which
        // receives the repository result.
        RelationLiteRepository.getFriendsList(
            nextPageToken,
            GetFriendsListCallback(sessionId, callback)
        )
    }

    fun getFollowingList(
        nextPageToken: String = "",
        callback: TapTapRelationRequestCallback
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("getFollowingList", sessionId)

        // Same checks as getFriendsList; only the order of notifying the caller and the relation
        // callbacks differs.
        if (!checkLogin()) {
            notifyRelationLiteResult(700001)
            callback.onRequestError(700001, "not login")
            RelationLiteTracker.trackFail("getFollowingList", sessionId, null, "not login")
            return
        }
        if (!checkFriendsScope()) {
            notifyRelationLiteResult(700002)
            callback.onRequestError(
                700002,
                "no user_friends scope"
            )
            RelationLiteTracker.trackFail(
                "getFollowingList",
                sessionId,
                null,
                "no user_friends scope"
            )
            return
        }

        RelationLiteRepository.getFollowingList(
            nextPageToken,
            GetFollowingListCallback(sessionId, callback)
        )
    }

    fun getFansList(
        nextPageToken: String = "",
        callback: TapTapRelationRequestCallback
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("getFansList", sessionId)

        // Same login and scope gates as the other list calls.
        if (!checkLogin()) {
            callback.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("getFansList", sessionId, null, "not login")
            return
        }
        if (!checkFriendsScope()) {
            notifyRelationLiteResult(700002)
            callback.onRequestError(
                700002,
                "no user_friends scope"
            )
            RelationLiteTracker.trackFail(
                "getFansList",
                sessionId,
                null,
                "no user_friends scope"
            )
            return
        }

        RelationLiteRepository.getFansList(
            nextPageToken,
            GetFansListCallback(sessionId, callback)
        )
    }

    fun syncRelationshipWithOpenId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendOpenId: String,
        callback: TapTapRelationRequestCallback? = null
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("syncRelationshipWithOpenId", sessionId)

        // Only login is checked here; syncing does not require the user_friends scope, and the
        // callback is optional, so the error goes only to the relation callbacks when it is null.
        if (!checkLogin()) {
            callback?.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("syncRelationshipWithOpenId", sessionId, null, "not login")
            return
        }

        // Passes the friend's open id; the union-id variant passes unionId instead to the same
        // repository method.
        RelationLiteRepository.syncRelationship(
            action = action,
            nickname = nickname,
            friendNickname = friendNickname,
            friendOpenId = friendOpenId,
            callback = SyncRelationshipWithOpenIdCallback(callback, friendOpenId, sessionId)
        )
    }

    fun syncRelationshipWithUnionId(
        action: Int,
        nickname: String,
        friendNickname: String,
        friendUnionId: String,
        callback: TapTapRelationRequestCallback? = null
    ) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("syncRelationshipWithUnionId", sessionId)

        // Same login gate as syncRelationshipWithOpenId.
        if (!checkLogin()) {
            callback?.onRequestError(700001, "not login")
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("syncRelationshipWithUnionId", sessionId, null, "not login")
            return
        }

        RelationLiteRepository.syncRelationship(
            action = action,
            nickname = nickname,
            friendNickname = friendNickname,
            unionId = friendUnionId,
            callback = SyncRelationshipWithUnionIdCallback(callback, friendUnionId, sessionId)
        )
    }
    // endregion

    // region Profile API
    fun showTapUserProfile(openId: String, unionId: String) {
        val sessionId = generateSessionId()
        RelationLiteTracker.trackStart("showTapUserProfile", sessionId)

        // Needs only login; the profile module receives both ids as given.
        if (checkLogin()) {
            TapTapProfile.showProfile(openId, unionId)
            RelationLiteTracker.trackSuccess("showTapUserProfile", sessionId)
        } else {
            notifyRelationLiteResult(700001)
            RelationLiteTracker.trackFail("showTapUserProfile", sessionId, null, "not login")
        }
    }
    // endregion

    // region Login state, friends scope
    private fun checkLogin(): Boolean {
        // A user counts as logged in only when the current account has an access token with a
        // non-empty kid; a missing account or token gives false.
        val accessToken = loginService.getCurrentTapAccount()?.accessToken
        return !accessToken?.kid.isNullOrEmpty()
    }

    private fun checkFriendsScope(): Boolean {
        val tapAccount = loginService.getCurrentTapAccount()
        // True only when the SDK token's scopes contain "user_friends"; a missing account, token
        // or scope list gives false.
        val scopes = tapAccount?.getSdkToken()?.scopes
        return scopes?.contains("user_friends") == true
    }

    // Refreshes the relation URLs once the login status reports a successful login (200001)
    private val loginCallback = object : TapTapLoginCallback {
        override fun onLoginStatusChange(status: Int) {
            logInfo("loginCallback: status=$status")
            // Every other status is logged and ignored, so the URLs stay as they were.
            if (status != 200001) {
                return
            }
            doOnLoggedIn()
        }
    }
    // endregion
}
