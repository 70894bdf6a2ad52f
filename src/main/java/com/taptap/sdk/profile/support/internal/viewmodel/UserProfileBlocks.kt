/*
 * Supplies the callbacks the profile view model runs after follow actions: two success blocks that
 * do nothing, and an error toast.
 */
package com.taptap.sdk.profile.support.internal.viewmodel

import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit
import kotlinx.coroutines.CoroutineScope

/**
 * Runs on the main thread after a successful follow. The view model has already put the new
 * follow state into the UI state, so nothing more is left to do.
 */
internal fun followUpdateBlock(): suspend CoroutineScope.() -> Unit = {}

/**
 * Runs on the main thread after a successful unfollow; like followUpdateBlock it has nothing left
 * to do.
 */
internal fun unfollowUpdateBlock(): suspend CoroutineScope.() -> Unit = {}

/**
 * Shows the error's message, or fallbackMessage when the error carries none. Call on the main
 * thread.
 */
internal fun showErrorToastBlock(error: Throwable, fallbackMessage: String) {
    // A null message and an empty message both fall back, so an error whose message is "" shows
    // fallbackMessage.
    val message = error.message.takeUnless { it.isNullOrEmpty() } ?: fallbackMessage
    // The kit's stored context is used, so no activity is needed to show the toast.
    Toast.makeText(TapTapKit.context, message, Toast.LENGTH_SHORT).show()
}
