/*
 * Provides a coroutine scope on one named thread, wrappers that launch work on IO or the main
 * thread, error-message mapping, tracking labels for message kinds, friend display names and a way
 * to open TapTap. goTapTap chooses a target based on whether the TapTap app for the current region
 * is installed. It adds a session parameter holding a {SID} placeholder, replaces the placeholder
 * with the given or a generated session id, and starts a view intent. If any step throws, it shows
 * a toast instead.
 */
package com.taptap.sdk.relation.lite.internal.extensions

import android.content.Intent
import android.net.Uri

import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.model.MessageItem

import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One named thread, so coroutines launched here without another dispatcher run one at a time, in
 * launch order. A supervisor job, so one failed coroutine does not cancel the later ones.
 */
internal val RelationApiScope: CoroutineScope by lazy {
    CoroutineScope(
        SupervisorJob() + Executors.newSingleThreadExecutor {
            Thread(it, "tap_messenger")
        }.asCoroutineDispatcher()
    )
}

/**
 * The block keeps the scope's supervisor job but runs on Dispatchers.IO, so these blocks can run
 * in parallel, unlike plain launches on the scope.
 */
internal fun runAsync(block: suspend () -> Unit): Job = RelationApiScope.launch(Dispatchers.IO) {
    block()
}

internal fun runOnMain(
    block: suspend () -> Unit
): Job = runOnMainWithDelay(0, block)

internal fun runOnMainWithDelay(
    delayMillis: Long = 0,
    block: suspend () -> Unit
): Job = RelationApiScope.launch(Dispatchers.Main) {
    // With delay 0 this returns at once, so runOnMain adds no wait, but the block still runs after
    // a dispatch to the main thread rather than inline.
    delay(delayMillis)
    block()
}

internal suspend fun dispatchMain(block: suspend () -> Unit) =
    withContext(Dispatchers.Main) {
        block()
    }

/**
 * Values above 10 round to whole numbers and others to one decimal, half up: 12.5 gives 13, 9.25
 * gives 9.3, and exactly 10.0 gives 10.
 */
private fun getFormatValue(value: Double) =
    DecimalFormat(if (value > 10.0) "#" else "#.#").apply {
        roundingMode = RoundingMode.HALF_UP
    }.format(value)

internal fun Throwable.getErrorMessage(backupErrorMessage: String = "") = run {
    when {
        // The network check comes first, so with no connection the fixed no-network message wins
        // over any server message or fallback; a network error with an empty message falls back to
        // backupErrorMessage.
        !NetworkUtil.isNetworkAvailable(TapTapKit.context) -> {
            "当前无网络连接"
        }
        this is TapNetworkException -> {
            this.err.msg.ifEmpty { backupErrorMessage }
        }
        else -> {
            backupErrorMessage
        }
    }
}

internal fun Throwable.toTapTapException(backupErrorMessage: String = "") = run {
    TapTapException(getErrorMessage(backupErrorMessage))
}

internal fun MessageItem.getTrackMessageType() = run {
    // Messages of type user are plain text; every other type is labelled by objType, and unknown
    // kinds count as a URI card.
    if (type == "user") {
        "message_words"
    } else {
        when (objType) {
            "image" -> "message_image"
            "emoji" -> "message_emoji"
            "app" -> "message_game_card"
            "game_invite" -> "message_invite_game_online"
            "team_invite" -> "message_invite_join_game_team"
            "review" -> "message_game_review_card"
            "topic" -> "message_moment_card"
            "group" -> "message_group_card"
            "user" -> "message_user_card"
            else -> "message_uri_card"
        }
    }
}

internal fun FriendsListItem.getName(): String = run {
    // The alias is preferred, and the user's name is used only when the alias is empty.
    user.alias.ifEmpty { user.name }
}

const val PACKAGE_NAME_CN = "com.taptap"
const val PACKAGE_NAME_GLOBAL = "com.taptap.global"

internal fun String.appendSessionPlaceholder(isWebUrl: Boolean = false): String {
    val uri = Uri.parse(this)
    val paramName = if (isWebUrl) {
        "utm_sid"
    } else {
        "sess_id"
    }
    val builder = uri.buildUpon()
    // Without a query the parameter becomes the whole query; otherwise it goes after an ampersand,
    // so a?x=1 becomes a?x=1&sess_id={SID}.
    return if (uri.encodedQuery.isNullOrEmpty()) {
        builder.encodedQuery("$paramName={SID}").build().toString()
    } else {
        builder.encodedQuery("${uri.encodedQuery}&${paramName}={SID}").build().toString()
    }
}

internal fun getTapPkgName(): String {
    return if (TapRelationLiteInternal.region == RegionType.CN) {
        PACKAGE_NAME_CN
    } else {
        PACKAGE_NAME_GLOBAL
    }
}

internal fun isTapInstalled(): Boolean {
    // Any failure, such as the package not being found, counts as not installed.
    return runCatching {
        TapTapKit.context.packageManager.getPackageInfo(
            getTapPkgName(), 0
        )
    }.isSuccess
}

internal fun goTapTap(targetUrl: String = "", targetUri: String = "", sessionId: String = "") {
    try {
        // With the app installed, an app URI is preferred over a web URL, and the configured
        // goTapUri is the last choice. Without the app, only web URLs are used, falling back to
        // goTapUrl.
        val url = if (isTapInstalled()) {
            if (targetUri.isEmpty()) {
                if (targetUrl.isEmpty()) {
                    TapRelationLiteInternal.goTapUri
                } else {
                    targetUrl.appendSessionPlaceholder(isWebUrl = true)
                }
            } else {
                targetUri.appendSessionPlaceholder()
            }
        } else {
            if (targetUrl.isEmpty()) {
                TapRelationLiteInternal.goTapUrl
            } else {
                targetUrl.appendSessionPlaceholder(isWebUrl = true)
            }
        }.replace("{SID}", sessionId.ifEmpty { generateSessionId() }, ignoreCase = true)
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(url)
            // Starting an activity from a Context that is not an Activity requires this flag.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        TapTapKit.context.startActivity(intent)
    } catch (ex: Throwable) {
        showToast("跳转失败，请检查链接")
    }
}
