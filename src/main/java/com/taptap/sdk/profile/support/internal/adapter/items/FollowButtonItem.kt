/*
 * Drives the follow button on the user card and the tracking events around it. bind picks one of
 * four button states from UserProfileState, and each branch sets the background, text colour,
 * label and click action. A click either closes the card, starts an unfollow through a
 * confirmation dialog in unfollow, or asks the view model to follow at once. onExposure reports a
 * view event for the same button.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.view.WindowManager
import android.widget.TextView
import com.taptap.sdk.components.support.dialog.CommonDialogFragment
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.utils.getDp
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.FollowButtonViewHolder
import com.taptap.sdk.profile.support.internal.ui.UnfollowDelegate
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment
import com.taptap.sdk.profile.support.internal.ui.UserProfileState
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileViewModel

internal data class FollowButtonItem(
    private val state: UserProfileState,
    private val viewModel: SimpleUserProfileViewModel,
    private val fragment: UserProfileFragment
) : UserProfileItem {
    override fun getViewType(): Int = 5

    override fun bind(holder: CustomViewHolder) {
        (holder as? FollowButtonViewHolder)?.let {
            val btn = it.itemView.findViewById<TextView>(R.id.item_user_profile_follow_btn)
            // This check comes first, so a deleted, deactivated or own profile gets the close
            // button even if isFollowing is true, and the click hides the fragment instead of
            // changing the follow state.
            if (state.isDeleted || state.isDeactivated || state.isSelf) {
                btn?.setBackgroundResource(R.drawable.bg_followed_button)
                btn?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
                btn?.text = "关闭"
                btn?.setDebounceClickListener {
                    fragment.hide()
                }
            } else if (state.isFollowing && state.followedBy) {
                btn?.setBackgroundResource(R.drawable.bg_followed_button)
                btn?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
                btn?.text = "互相关注"
                btn?.setDebounceClickListener {
                    unfollow()
                }
            } else if (state.isFollowing) {
                btn?.setBackgroundResource(R.drawable.bg_followed_button)
                btn?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07))
                btn?.text = "已关注"
                btn?.setDebounceClickListener {
                    unfollow()
                }
            } else {
                btn?.setTextColor(getColorRes(com.taptap.sdk.common.R.color.tap_sdk_extension_buttonlabel_white))
                btn?.setBackgroundResource(R.drawable.bg_unfollowed_button)
                btn?.text = "关注"
                btn?.setDebounceClickListener {
                    // The click is tracked before follow is requested, with has_follow_btn set to
                    // 1 and objectType follow_btn.
                    DefaultTrackEvent.Builder("click").page("user_card")
                        .putCtx("has_follow_btn", "1")
                        .putCtx("card_sdk_user_id", state.sdkUserId)
                        .objectType("follow_btn").build().submit()
                    viewModel.follow(state.sdkUserId)
                }
            }
        }
    }

    /**
     * Shows a confirmation dialog 300dp wide with wrap-content height, and viewModel.unfollow runs
     * only when UnfollowDelegate invokes the lambda it holds, not here.
     */
    fun unfollow() {
        CommonDialogFragment.Builder(fragment.fragmentManager)
            .setDelegate(
                UnfollowDelegate(
                    {
                        viewModel.unfollow(state.sdkUserId)
                    }
                )
            )
            .putExtras("user_follow_dialog_user_id", state.sdkUserId)
            .putExtras("user_follow_dialog_page", "user_card")
            .setWidth(300.getDp().toInt()).setHeight(WindowManager.LayoutParams.WRAP_CONTENT).build().show()
        // This click event is submitted right after show, whatever the user then picks in the
        // dialog.
        DefaultTrackEvent.Builder("click").page("user_card")
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("not_follow_btn").build().submit()
    }

    override fun onExposure() {
        // Only isFollowing is checked here, not the deleted, deactivated or self flags that bind
        // tests first, and the 0/1 and objectType pairs mirror the click events above.
        if (state.isFollowing) {
            DefaultTrackEvent.Builder("view").page("user_card")
                .putCtx("has_follow_btn", "0")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("not_follow_btn").build().submit()
        } else {
            DefaultTrackEvent.Builder("view").page("user_card")
                .putCtx("has_follow_btn", "1")
                .putCtx("card_sdk_user_id", state.sdkUserId)
                .objectType("follow_btn").build().submit()
        }
    }
}
