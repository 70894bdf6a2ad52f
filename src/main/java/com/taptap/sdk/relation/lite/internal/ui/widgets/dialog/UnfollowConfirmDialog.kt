/*
 * Shows a fixed-width confirmation dialog for unfollowing one user, and reports its exposure and
 * button clicks as tracking events. newInstance packs the user id and page into the fragment
 * arguments. onViewCreated copies them into fields that the click handlers and onResume then read,
 * so the exposure event relies on the lifecycle running onViewCreated before onResume. Cancel
 * submits its click event and dismisses the dialog. Confirm passes the user id and this dialog,
 * wrapped in UnfollowCallback, to RelationLiteRepository.unfollowUser, then submits its click
 * event.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets.dialog

import android.os.Bundle
import android.view.View
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerDialogFragment
import com.taptap.sdk.relation.lite.internal.track.UnfollowDialogCancelBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UnfollowDialogConfirmBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UnfollowDialogExposeEvent

class UnfollowConfirmDialog : BaseMessengerDialogFragment() {
    private val layoutRes = R.layout.com_taptap_sdk_friends_unfollow_dialog
    private var userId = ""
    override fun getLayoutRes(): Int = layoutRes

    var page = ""

    override fun getTrackPage(): String {
        return ""
    }

    override fun overrideDialogWidth(): Int {
        return toPx(300f)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These keys must match the ones written in newInstance; a missing entry yields an empty
        // string rather than null.
        userId = arguments!!.getString("user_follow_dialog_user_id", "")
        page = arguments!!.getString("user_follow_dialog_page", "")
        view?.findViewById<View>(R.id.btn_cancel)?.setOnClickListener {
            UnfollowDialogCancelBtnClickEvent.Builder()
                .action("click")
                .page(page)
                .objectType("not_follow_dialog_cancel")
                .putExtras("follow_sdk_user_id", userId)
                .build()
                .submit()
            // Allowing state loss avoids an exception when the click lands after the host has
            // already saved its state.
            dismissAllowingStateLoss()
        }
        view?.findViewById<View>(R.id.btn_confirm)?.setOnClickListener {
            RelationLiteRepository.unfollowUser(userId, UnfollowCallback(this))

            UnfollowDialogConfirmBtnClickEvent.Builder()
                .action("click")
                .page(page)
                .objectType("not_follow_dialog_confirm")
                .putExtras("follow_sdk_user_id", userId)
                .build()
                .submit()
        }
    }

    override fun onResume() {
        super.onResume()
        UnfollowDialogExposeEvent.Builder()
            .action("view")
            .page(page)
            .objectType("not_follow_dialog")
            .putExtras("follow_sdk_user_id", userId)
            .build()
            .submit()
    }

    companion object {
        fun newInstance(userId: String, page: String): UnfollowConfirmDialog {
            val args = Bundle()
            args.putString("user_follow_dialog_user_id", userId)
            args.putString("user_follow_dialog_page", page)
            // Passing the values through arguments rather than constructor parameters lets the
            // framework restore them when it recreates the fragment.
            return UnfollowConfirmDialog().also { dialog -> dialog.arguments = args }
        }
    }
}
