/*
 * Binds the row of action buttons on a profile card and reports its exposure. bind wires the
 * invite, chat and unfollow views to the view model and to tracking events, and reuses
 * FollowButtonItem for the unfollow flow. onExposure submits view events for the invite and
 * not_follow_btn objects. As a data class, two rows are equal when their state, view model and
 * fragment are equal.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.view.View
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.profile.internal.track.event.DefaultTrackEvent
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.RelationViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment
import com.taptap.sdk.profile.support.internal.ui.UserProfileState
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileViewModel

/**
 * Actions row for a mutual follow: invite to play, chat (only with the full relation module) and
 * unfollow. It replaces the follow button, so the card never shows both.
 */
internal data class RelationItem(
    private val state: UserProfileState,
    private val viewModel: SimpleUserProfileViewModel,
    private val fragment: UserProfileFragment
) : UserProfileItem {
    /**
     * Must match the view type that the adapter maps to this row's layout and RelationViewHolder.
     */
    override fun getViewType(): Int = 6

    override fun bind(holder: CustomViewHolder) {
        (holder as? RelationViewHolder)?.let {
            // A lookup returns null when the layout lacks the id; every use below goes through ?.
            // and skips that view.
            val invite = it.itemView.findViewById<View>(R.id.item_user_profile_relation_invite)
            val chat = it.itemView.findViewById<View>(R.id.item_user_profile_relation_chat)
            val unfollow = it.itemView.findViewById<View>(R.id.item_user_profile_relation_unfollow)

            // The click event is submitted before the invite request starts.
            invite?.setDebounceClickListener {
                // The row exists only while following, so has_follow_btn is always "0".
                DefaultTrackEvent.Builder("click").page("user_card")
                    .putCtx("has_follow_btn", "0")
                    .putCtx("card_sdk_user_id", state.sdkUserId)
                    .objectType("invite_game_online_btn").build().submit()
                viewModel.inviteGame(state.sdkUserId)
            }
            // Chat goes only through the full relation module, so without it the entry is hidden.
            chat?.visibility =
                if (TapSdkChecker.checkModule("TapRelation")) View.VISIBLE else View.GONE
            chat?.setDebounceClickListener {
                viewModel.chatFriend(state.sdkUserId)
            }
            // The same confirmation flow as the follow button's unfollow.
            unfollow?.setDebounceClickListener {
                // A throwaway FollowButtonItem built from the same state, view model and fragment
                // runs its unfollow.
                FollowButtonItem(state, viewModel, fragment).unfollow()
            }
        }
    }

    /**
     * Chat has no exposure event, and both events carry the same card user id.
     */
    override fun onExposure() {
        DefaultTrackEvent.Builder("view").page("user_card")
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("invite_game_online_btn").build().submit()
        DefaultTrackEvent.Builder("view").page("user_card")
            .putCtx("has_follow_btn", "0")
            .putCtx("card_sdk_user_id", state.sdkUserId)
            .objectType("not_follow_btn").build().submit()
    }
}
