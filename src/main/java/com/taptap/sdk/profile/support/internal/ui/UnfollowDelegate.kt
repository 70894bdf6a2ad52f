/*
 * Drives the confirm-unfollow dialog. It inflates the dialog layout, and on bind it logs a view
 * event and wires the confirm and cancel buttons. Each button logs its own click event, runs the
 * callback passed to the constructor, then dismisses the dialog. All three events read the page
 * name and the followed user id from the bind arguments, using the two companion keys.
 */
package com.taptap.sdk.profile.support.internal.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.taptap.sdk.components.support.dialog.AbstractDelegate
import com.taptap.sdk.components.support.dialog.CommonDialog
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.support.R

internal class UnfollowDelegate(
    private val onConfirmClick: () -> Unit = {},
    private val onCancelClick: () -> Unit = {}
) : AbstractDelegate() {

    companion object {
        /**
         * Callers put these keys into the dialog's args Bundle. A missing key shows up as an empty
         * string in every event.
         */
        const val USER_FOLLOW_DIALOG_PAGE = "user_follow_dialog_page"
        const val USER_FOLLOW_DIALOG_USER_ID = "user_follow_dialog_user_id"
    }

    override fun onCreateView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.support_user_profile_unfollow_dialog, null)
    }

    override fun onCreateViewHolder(holder: CommonDialog.ViewHolder) {

    }

    override fun onBindHolder(
        dialog: CommonDialog,
        holder: CommonDialog.ViewHolder,
        args: Bundle,
    ) {
        // Exposure is logged on every bind, so binding the same dialog again logs another view
        // event.
        exposeEvent(args)
        holder.getView<View>(R.id.btn_confirm).setOnClickListener {
            // The click is logged before the callback runs, so it is recorded even if the callback
            // throws.
            unfollowDialogConfirmBtnClickEvent(args)
            onConfirmClick.invoke()
            dialog.dismiss()
        }
        holder.getView<View>(R.id.btn_cancel).setOnClickListener {
            unfollowDialogCancelBtnClickEvent(args)
            onCancelClick.invoke()
            dialog.dismiss()
        }
    }

    override fun onViewDestroyed() {

    }

    private fun exposeEvent(args: Bundle) {
        // The three event helpers differ only in action and object type: view with
        // not_follow_dialog here, and click with the _confirm or _cancel suffix below.
        DefaultTrackEvent.Builder("view")
            .page(args.getString(USER_FOLLOW_DIALOG_PAGE, ""))
            .objectType("not_follow_dialog")
            .putExtras(
                "follow_sdk_user_id",
                args.getString(USER_FOLLOW_DIALOG_USER_ID, "")
            )
            .build().submit()
    }

    private fun unfollowDialogConfirmBtnClickEvent(args: Bundle) {
        DefaultTrackEvent.Builder("click")
            .page(args.getString(USER_FOLLOW_DIALOG_PAGE, ""))
            .objectType("not_follow_dialog_confirm")
            .putExtras(
                "follow_sdk_user_id",
                args.getString(USER_FOLLOW_DIALOG_USER_ID, "")
            )
            .build().submit()
    }

    private fun unfollowDialogCancelBtnClickEvent(args: Bundle) {
        DefaultTrackEvent.Builder("click")
            .page(args.getString(USER_FOLLOW_DIALOG_PAGE, ""))
            .objectType("not_follow_dialog_cancel")
            .putExtras(
                "follow_sdk_user_id",
                args.getString(USER_FOLLOW_DIALOG_USER_ID, "")
            )
            .build().submit()
    }

}
