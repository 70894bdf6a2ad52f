/*
 * Receives the result of an unfollow request. On success it submits a "not_follow" tracking event
 * with the user's id; on failure it toasts the exception message. Both paths end by closing the
 * confirmation dialog.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets.dialog

import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.relation.lite.internal.extensions.runOnMain
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.track.UnfollowEvent
import java.lang.ref.WeakReference

/**
 * Result of the unfollow confirmed in the dialog. The dialog is held weakly and closed on the main
 * thread either way; a failure also shows its message. The card itself updates through
 * RelationLiteDataStore.unfollowResult.
 */
internal class UnfollowCallback(dialog: UnfollowConfirmDialog) : TapTapCallback<FriendsFollowItem> {

    /**
     * Every use must cope with get() returning null, because the dialog may already be collected.
     */
    private val dialogRef = WeakReference(dialog)

    override fun onSuccess(result: FriendsFollowItem) {
        // When the dialog is gone, the page falls back to "", and the event is still sent.
        UnfollowEvent.Builder()
            .action("not_follow")
            .page(dialogRef.get()?.page ?: "")
            .objectType("user")
            .putExtras("follow_sdk_user_id", result.userId)
            .build()
            .submit()
        dismiss()
    }

    override fun onFail(exception: TapTapException) {
        // The toast shows the exception's message, and the dialog then closes as it does on
        // success.
        showToast(exception.message)
        dismiss()
    }

    /**
     * runOnMain moves the dismissal onto the main thread, whatever thread reports the result.
     * dismissAllowingStateLoss does not fail once the host has saved its state.
     */
    private fun dismiss() = runOnMain {
        dialogRef.get()?.dismissAllowingStateLoss()
    }
}
