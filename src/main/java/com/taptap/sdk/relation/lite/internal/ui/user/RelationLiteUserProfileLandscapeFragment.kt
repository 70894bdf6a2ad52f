/*
 * Shows a landscape profile card for another user and lets the viewer follow, unfollow or send a
 * game invite. onCreate reads an open id and union id from the arguments; onViewCreated binds the
 * views and fetches the profile from RelationLiteRepository, and handleUserProfile fills in the
 * card and wires the buttons. The follow state lives in isFollowing and isFollowedBy, and
 * updateFollowingState maps that pair onto one of three button layouts on the main thread. It runs
 * when the profile loads, after a follow succeeds, whenever the data store's follow or unfollow
 * flows emit, and on every resume after the first. Deleted or deactivated users get a single close
 * button instead of any actions.
 */
package com.taptap.sdk.relation.lite.internal.ui.user

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.getDp
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerFragment
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.datastore.dataStoreScope
import com.taptap.sdk.relation.lite.internal.extensions.runOnMain
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.MessageParams
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.MessageSharingReq
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserProfile
import com.taptap.sdk.relation.lite.internal.track.InviteMessageSendFailEvent
import com.taptap.sdk.relation.lite.internal.track.InviteMessageSendSuccessEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardFollowBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardFollowBtnExposeEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardInviteBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardInviteBtnExposeEvent
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform
import com.taptap.sdk.relation.lite.internal.ui.widgets.dialog.UnfollowConfirmDialog
import com.taptap.sdk.relation.lite.internal.utils.ViewUtils
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Page name, layout, trackCtxMap and isFirstShown come from BaseMessengerFragment. Every tracking
 * event built here reports trackPage as its page.
 */
internal class RelationLiteUserProfileLandscapeFragment : BaseMessengerFragment() {
    /**
     * Both ids stay empty when newInstance was called without them or the fragment has no
     * arguments.
     */
    private var openId: String = ""
    private var unionId: String = ""
    private var userAvatar: ImageView? = null
    private var userName: TextView? = null
    /**
     * Hidden in the mutual-follow state and shown in the other states, where it carries the follow
     * or followed label.
     */
    internal var followButton: TextView? = null
    internal var actionContainer: ViewGroup? = null
    private var infoSection: ViewGroup? = null
    private var gameDuration: TextView? = null
    private var achievementIcon: ImageView? = null
    private var achievementText: TextView? = null
    private var achievementContainer: ViewGroup? = null
    private var unfollowContainer: ViewGroup? = null
    private var userInfoDivider: View? = null
    private var inviteContainer: ViewGroup? = null
    private var closeIcon: View? = null

    /**
     * Holds the sdkUserId once the profile has loaded. Any state update that runs before then
     * sends an empty id to the tracking events.
     */
    private var userId = ""
    /**
     * Whether the viewer follows this user. The follow callback and the follow flow set it to
     * true, and only the unfollow flow sets it back to false.
     */
    internal var isFollowing = false
    internal var isFollowedBy = false
    override val trackPage = "user_card"
    override val layoutRes: Int = R.layout.relation_lite_fragment_user_profile_landscape

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default covers a missing key and the elvis covers null arguments, so openId is never
        // null.
        openId = arguments?.getString("KEY_OPEN_ID", "") ?: ""
        unionId = arguments?.getString("KEY_UNION_ID", "") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeIcon = view.findViewById(R.id.profile_close)
        userAvatar = view.findViewById(R.id.profile_user_avatar)
        userName = view.findViewById(R.id.profile_user_name)
        followButton = view.findViewById(R.id.profile_follow_button)
        actionContainer = view.findViewById(R.id.profile_user_action_container)
        infoSection = view.findViewById(R.id.info_section)
        gameDuration = view.findViewById(R.id.profile_user_info_game_duration)
        achievementIcon = view.findViewById(R.id.profile_user_info_achievement_icon)
        achievementText = view.findViewById(R.id.profile_user_info_achievement_text)
        achievementContainer = view.findViewById(R.id.profile_user_info_achievement_container)
        unfollowContainer = view.findViewById(R.id.profile_unfollow_container)
        userInfoDivider = view.findViewById(R.id.profile_user_info_divider)
        inviteContainer = view.findViewById(R.id.profile_invite_container)

        closeIcon?.let {
            with(ViewUtils) {
                // Grows the close icon's hit area by 10dp on every side so the small icon is
                // easier to tap.
                it.expandTouchArea(
                    getDp(10).toInt(),
                    getDp(10).toInt(),
                    getDp(10).toInt(),
                    getDp(10).toInt()
                )
            }
        }
        closeIcon?.setDebounceClickListener {
            // close the host activity
            activity?.finish()
        }

        // Only the success path is posted to the main thread through runOnMain, because it touches
        // views. The failure path only shows a toast.
        RelationLiteRepository.getUserProfile(
            openId,
            unionId,
            object : TapTapCallback<UserProfile> {
                override fun onSuccess(result: UserProfile) {
                    runOnMain { handleUserProfile(result) }
                }

                override fun onFail(exception: TapTapException) {
                    showToast(exception.message)
                }
            })
        // Registered after the request is started, and the collectors stay in lifecycleScope until
        // the fragment's lifecycle ends.
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        // The first display is rendered by handleUserProfile, so only later resumes re-apply the
        // stored state. That also fires the exposure events again.
        if (!isFirstShown()) {
            updateFollowingState(
                this.isFollowing,
                this.isFollowedBy,
                this.userId
            )
        }
    }

    private fun registerObservers() {
        lifecycleScope.launch {
            // The emitted value is not inspected, so any emission counts as a successful follow
            // and marks the card as followed.
            RelationLiteDataStore.followResult.collectLatest {
                isFollowing = true
                updateFollowingState(isFollowing, isFollowedBy, userId)
            }
        }
        lifecycleScope.launch {
            RelationLiteDataStore.unfollowResult.collectLatest {
                isFollowing = false
                updateFollowingState(isFollowing, isFollowedBy, userId)
            }
        }
    }

    private fun handleUserProfile(user: UserProfile) {
        // has_follow_btn is "1" when the viewer does not follow the user, which is when the follow
        // button is visible.
        trackCtxMap.putAll(
            mapOf(
                "card_sdk_user_id" to user.user.sdkUserId,
                "has_follow_btn" to hasFollowBtn(user.friendship.following)
            )
        )
        this.userId = user.user.sdkUserId
        userAvatar?.let {
            Picasso.with(activity)
                .load(user.user.avatar)
                .transform(CircleTransform())
                .into(it)
        }
        userName?.text = user.user.name
        // Only active accounts get play time, achievements and action buttons; the else branch
        // turns the card into a close-only view.
        if (!user.user.isDeleted && !user.user.isDeactivated) {
            gameDuration?.text = user.spentTips

            // achievement
            if (user.achievement.completedCount >= 0 && user.achievement.achievementsTotal > 0) {
                if (user.achievement.hasPlatinum) {
                    achievementIcon?.setImageResource(R.drawable.profile_achievement_icon_platinum)
                } else {
                    achievementIcon?.setImageResource(R.drawable.profile_achievement_icon)
                }
                achievementText?.text =
                    user.achievement.completedCount.toString() + "/" + user.achievement.achievementsTotal
            } else {
                userInfoDivider?.gone()
                achievementContainer?.gone()
            }

            // actions
            actionContainer?.visible()
            // The listener captures this profile, but isFollowing is read from the field at click
            // time, so the events use the current state.
            inviteContainer?.setDebounceClickListener {
                userCardInviteClickEvent(user.user.sdkUserId, isFollowing)

                // A new id is made on every click, which links the request to its success or
                // failure event.
                val sendId = UUID.randomUUID().toString()
                val req = MessageSharingReq(
                    messageParams = MessageParams("game_invite")
                )
                // If encoding fails, the error is logged and the literal fallback text is sent as
                // the sharing payload instead.
                val requestJson = try {
                    TapJson.json.encodeToString(MessageSharingReq.serializer(), req)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
                RelationLiteRepository.sendSharingMessage(
                    MessageShareRequest(
                        threadId = user.user.sdkUserId,
                        threadType = "user",
                        sharing = requestJson ?: "json convert error",
                        sendId = sendId
                    ),
                    object : TapTapCallback<SendSharingMessageResult> {
                        // Success only records the event; the card itself does not change.
                        override fun onSuccess(result: SendSharingMessageResult) {
                            inviteMessageSendSuccessEvent(user.user.sdkUserId, sendId, isFollowing)
                        }

                        override fun onFail(exception: TapTapException) {
                            inviteMessageSendFailEvent(
                                user.user.sdkUserId,
                                sendId,
                                exception.message ?: "",
                                isFollowing
                            )
                            showToast(exception.message)
                        }
                    }
                )
            }

            // The fields are stored before the first render so that the resume logic and the click
            // handlers start from the loaded state.
            this.isFollowing = user.friendship.following
            this.isFollowedBy = user.friendship.followedBy

            updateFollowingState(
                user.friendship.following,
                user.friendship.followedBy,
                user.user.sdkUserId
            )

            // The save runs on dataStoreScope rather than lifecycleScope.
            dataStoreScope.launch { RelationLiteDataStore.saveUserProfile(user) }

            // Unlike the other buttons, this listener has no debounce. When the viewer already
            // follows, a click only opens the confirm dialog, and the card changes only if
            // unfollowResult emits.
            followButton?.setOnClickListener {
                if (this.isFollowing) {
                    userCardUnfollowBtnClickEvent(user.user.sdkUserId, isFollowing)
                    val dialog =
                        UnfollowConfirmDialog.newInstance(
                            user.user.sdkUserId,
                            "user_card"
                        )
                    // The dialog uses the activity's framework fragmentManager with an empty tag.
                    dialog.show(activity?.fragmentManager, "")
                } else {
                    userCardFollowBtnClickEvent(user.user.sdkUserId, isFollowing)
                    RelationLiteRepository.followUser(
                        UserFollowRequest(user.user.sdkUserId),
                        object : TapTapCallback<FriendsFollowItem> {
                            // updateFollowingState posts itself to the main thread, so this
                            // callback can call it directly.
                            override fun onSuccess(result: FriendsFollowItem) {
                                isFollowing = true
                                updateFollowingState(isFollowing, isFollowedBy, userId)
                            }

                            override fun onFail(exception: TapTapException) {
                                showToast(exception.message)
                            }
                        }
                    )
                }
            }
            // This container sits inside actionContainer, so it can only be reached in the
            // mutual-follow state.
            unfollowContainer?.setDebounceClickListener {
                userCardUnfollowBtnClickEvent(user.user.sdkUserId, isFollowing)
                val dialog = UnfollowConfirmDialog.newInstance(user.user.sdkUserId, "user_card")
                dialog.show(activity?.fragmentManager, "")
            }
        } else {
            // The follow button is reused as a close button and the info section is hidden.
            followButton?.visible()
            actionContainer?.gone()
            followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
            followButton?.text = "关闭"
            followButton?.setTextColor(
                resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07)
            )
            infoSection?.gone()
            followButton?.setOnClickListener {
                activity?.finish()
            }
        }
    }

    /**
     * Chooses one of three layouts. Following and followed-by hides the button and shows the
     * actions. Not following shows "关注" whatever the other flag is. Following without being
     * followed shows "已关注". For example, (true, false) takes the last branch. The Job that
     * runOnMain returns is passed back to the caller.
     */
    internal fun updateFollowingState(
        isFollowing: Boolean, isFollowedBy: Boolean, followUserId: String
    ): Job =
        runOnMain {
            if (isFollowing && isFollowedBy) {
                followButton?.gone()
                actionContainer?.visible()
                userCardInviteExposeEvent(followUserId, isFollowing)
                userCardUnfollowBtnExposeEvent(followUserId, isFollowing)
            } else if (!isFollowing) {
                userCardFollowBtnExposeEvent(followUserId, isFollowing)
                followButton?.visible()
                actionContainer?.gone()
                followButton?.setBackgroundResource(R.drawable.bg_follow_button_unfollowed)
                followButton?.text = "关注"
                followButton?.setTextColor(
                    resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_extension_buttonlabel_white)
                )
            } else {
                userCardUnfollowBtnExposeEvent(followUserId, isFollowing)
                followButton?.visible()
                actionContainer?.gone()
                followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
                followButton?.text = "已关注"
                followButton?.setTextColor(
                    resources.getColor(com.taptap.sdk.common.R.color.tap_sdk_common_gray_07)
                )
            }
        }

    /**
     * Exposure event for the invite button, fired only when the mutual-follow layout is shown.
     */
    internal fun userCardInviteExposeEvent(followUserId: String, isFollowing: Boolean) {
        UserCardInviteBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("invite_game_online_btn")
            .build().submit()
    }

    /**
     * Click event for the invite button, sent before the invite message is built.
     */
    private fun userCardInviteClickEvent(followUserId: String, isFollowing: Boolean) {
        UserCardInviteBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("invite_game_online_btn")
            .build().submit()
    }

    /**
     * Exposure event for the follow button, fired only in the not-following layout.
     */
    internal fun userCardFollowBtnExposeEvent(followUserId: String, isFollowing: Boolean) {
        UserCardFollowBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("follow_btn")
            .build().submit()
    }

    /**
     * Click event for the follow button, sent before followUser is called.
     */
    private fun userCardFollowBtnClickEvent(followUserId: String, isFollowing: Boolean) {
        UserCardFollowBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("follow_btn")
            .build().submit()
    }

    /**
     * Uses the same event class as the follow button; the object type not_follow_btn tells the two
     * apart.
     */
    internal fun userCardUnfollowBtnExposeEvent(followUserId: String, isFollowing: Boolean) {
        UserCardFollowBtnExposeEvent.Builder()
            .action("view")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("not_follow_btn")
            .build().submit()
    }

    /**
     * Sent both from the follow button in the followed state and from the unfollow container.
     */
    private fun userCardUnfollowBtnClickEvent(followUserId: String, isFollowing: Boolean) {
        UserCardFollowBtnClickEvent.Builder()
            .action("click")
            .page(trackPage)
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("not_follow_btn")
            .build().submit()
    }

    /**
     * Only this event carries ui_style_type; both send events report the message type and send id
     * in their extras.
     */
    internal fun inviteMessageSendSuccessEvent(sdkUserId: String, sendId: String, isFollowing: Boolean) {
        InviteMessageSendSuccessEvent.Builder()
            .action("messageSendSuccess")
            .page(trackPage)
            .objectType("invite_game_online_btn")
            .putCtx("ui_style_type", "horizontal_screen")
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", sdkUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", sendId)
            .build().submit()
    }

    /**
     * The failure reason goes into args; onFail passes an empty string when the exception has no
     * message.
     */
    internal fun inviteMessageSendFailEvent(
        sdkUserId: String, sendId: String, errorMsg: String, isFollowing: Boolean
    ) {
        InviteMessageSendFailEvent.Builder()
            .action("messageSendFail")
            .page(trackPage)
            .objectType("invite_game_online_btn")
            .putArgs("failed_reason", errorMsg)
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", sdkUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", sendId)
            .build().submit()
    }

    /**
     * Maps the follow state to a flag string, so false gives "1" and true gives "0".
     */
    private fun hasFollowBtn(isFollowing: Boolean) = if (!isFollowing) "1" else "0"

    companion object {
        /**
         * Stores the ids under the same keys onCreate reads; either id can be left empty.
         */
        fun newInstance(
            openId: String = "",
            unionId: String = ""
        ) = RelationLiteUserProfileLandscapeFragment().also {
            it.arguments = Bundle().apply {
                putString("KEY_OPEN_ID", openId)
                putString("KEY_UNION_ID", unionId)
            }
        }
    }
}
