/*
 * Shows a profile card for the user identified by the open id and union id passed as fragment
 * arguments, and lets the viewer follow, unfollow or send a game invite to that user.
 * onViewCreated binds the views, asks RelationLiteRepository for the profile and subscribes to the
 * follow and unfollow result flows. handleUserProfile then fills the card, records sdkUserId as
 * userId and wires the buttons. isFollowing and isFollowedBy are shared by the profile load, the
 * flow collectors, the click handlers and onResume, and updateFollowingState turns them into one
 * of three button layouts. Each shown state and each click submits a tracking event tagged with
 * page "user_card".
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
import com.taptap.sdk.relation.lite.internal.track.UserCardUnfollowBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.UserCardUnfollowBtnExposeEvent
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform
import com.taptap.sdk.relation.lite.internal.ui.widgets.dialog.UnfollowConfirmDialog
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Card screen whose follow state comes first from the loaded profile and later from the shared
 * RelationLiteDataStore result flows.
 */
internal class RelationLiteUserProfilePortraitFragment : BaseMessengerFragment() {

    /**
     * Copies of user.friendship.following and followedBy. Both stay false until the profile
     * arrives, and matching flow results overwrite them. Click handlers read them at click time,
     * so they always act on the latest state rather than the state the listener was built with.
     */
    var isFollowing: Boolean = false
    var isFollowedBy: Boolean = false

    /**
     * Filled from arguments in onCreate. Each falls back to "" when arguments or the key are
     * missing.
     */
    private var openId: String = ""
    private var unionId: String = ""

    /**
     * Stays "" until handleUserProfile sets it. Before then, the flow collectors only accept
     * results whose userId is also "".
     */
    private var userId: String = ""

    private var closeIcon: View? = null
    private var userAvatar: ImageView? = null
    private var userName: TextView? = null

    override val trackPage: String
        get() = "user_card"

    /**
     * For deleted or deactivated users this button is repurposed as a gray close button.
     */
    var followButton: TextView? = null
    var actionContainer: ViewGroup? = null
    private var infoSection: ViewGroup? = null
    private var gameDuration: TextView? = null
    private var achievementIcon: ImageView? = null
    private var achievementText: TextView? = null
    private var unfollowContainer: ViewGroup? = null
    private var userInfoDivider: View? = null
    private var inviteContainer: ViewGroup? = null
    private var achievementContainer: ViewGroup? = null

    override val layoutRes: Int = R.layout.relation_lite_fragment_user_profile_portrait

    /**
     * Arguments are read here, before onViewCreated starts the profile request that uses openId
     * and unionId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openId = arguments?.getString(KEY_OPEN_ID, "") ?: ""
        unionId = arguments?.getString(KEY_UNION_ID, "") ?: ""
    }

    /**
     * Views must be bound before the profile callback runs, because handleUserProfile writes to
     * them through these nullable fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(view) {
            closeIcon = findViewById(R.id.profile_close)
            userAvatar = findViewById(R.id.profile_user_avatar)
            userName = findViewById(R.id.profile_user_name)
            followButton = findViewById(R.id.profile_follow_button)
            actionContainer = findViewById(R.id.profile_user_action_container)
            infoSection = findViewById(R.id.info_section)
            gameDuration = findViewById(R.id.profile_user_info_game_duration)
            achievementIcon = findViewById(R.id.profile_user_info_achievement_icon)
            achievementText = findViewById(R.id.profile_user_info_achievement_text)
            achievementContainer = findViewById(R.id.profile_user_info_achievement_container)
            unfollowContainer = findViewById(R.id.profile_unfollow_container)
            userInfoDivider = findViewById(R.id.profile_user_info_divider)
            inviteContainer = findViewById(R.id.profile_invite_container)
        }

        // Closes the whole hosting activity, not just this fragment.
        closeIcon?.setDebounceClickListener {
            activity?.finish()
        }

        // 获取用户信息并更新 UI
        RelationLiteRepository.getUserProfile(
            openId,
            unionId,
            object : TapTapCallback<UserProfile> {
                // The repository callback may arrive off the main thread, so handleUserProfile,
                // which touches views, is posted through runOnMain.
                override fun onSuccess(user: UserProfile) {
                    runOnMain {
                        handleUserProfile(user)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    showToast(exception.message)
                }
            }
        )
        registerObservers()
    }

    /**
     * Both collectors run in lifecycleScope, so they end with the fragment's lifecycle. Because
     * collectLatest is used, a new emission cancels a block that is still running.
     */
    private fun registerObservers() {
        lifecycleScope.launch {
            RelationLiteDataStore.followResult.collectLatest {
                // 异常处理
                handleErrorIfNeeded(it)
                // Results for other users are ignored by comparing against the id of the card
                // being shown.
                it.let { result ->
                    if (result.userId == userId) {
                        isFollowing = result.isFollowing
                        isFollowedBy = result.isFollowedBy
                        updateFollowingState(isFollowing, isFollowedBy, userId)
                    }
                }
            }
        }
        lifecycleScope.launch {
            RelationLiteDataStore.unfollowResult.collectLatest {
                // 异常处理
                handleErrorIfNeeded(it)

                // An unfollow result clears only isFollowing and keeps isFollowedBy. For example,
                // a mutual friend (true, true) becomes (false, true), which falls into the
                // not-following branch and shows the "关注" button again.
                it.let { result ->
                    if (result.userId == userId) {
                        isFollowing = false
                        updateFollowingState(isFollowing, isFollowedBy, userId)
                    }
                }
            }
        }
    }

    /**
     * Must run on the main thread. The order matters: tracking context comes first, then userId,
     * the avatar and the name, then an early exit for removed accounts, then stats, the invite
     * handler and the follow state.
     */
    private fun handleUserProfile(user: UserProfile) {
        // Later events that read trackCtxMap will carry the card user id and whether a follow
        // button is shown, based on the profile's following flag.
        trackCtxMap.putAll(
            mapOf(
                "card_sdk_user_id" to user.user.sdkUserId,
                "has_follow_btn" to hasFollowBtn(user.friendship.following)
            )
        )
        this.userId = user.user.sdkUserId
        userAvatar?.let {
            Picasso.with(this.activity)
                .load(user.user.avatar)
                .transform(CircleTransform())
                .into(it)
        }
        userName?.let { it.text = user.user.name }

        // For a deleted or deactivated account, the action row and the info section are hidden and
        // the follow button just finishes the activity. The early return skips stats, invites,
        // follow state and saving the profile, and userId stays set.
        if (user.user.isDeleted || user.user.isDeactivated) {
            followButton?.visible()
            actionContainer?.gone()
            followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
            followButton?.text = "关闭"
            followButton?.setTextColor(
                resources.getColor(
                    com.taptap.sdk.common.R.color.tap_sdk_common_gray_07
                )
            )
            infoSection?.gone()
            followButton?.setOnClickListener {
                activity?.finish()
            }
            return
        }

        gameDuration?.text = user.spentTips
        // The achievement count is shown only when the total is positive and the completed count
        // is non-negative. For example, 3 of 10 shows "3/10", with a platinum icon when
        // hasPlatinum is true. A total of 0 hides both the achievement block and its divider.
        if (user.achievement.completedCount >= 0 && user.achievement.achievementsTotal > 0) {
            if (user.achievement.hasPlatinum) {
                achievementIcon?.setImageResource(R.drawable.profile_achievement_icon_platinum)
            } else {
                achievementIcon?.setImageResource(R.drawable.profile_achievement_icon)
            }
            achievementText?.text =
                "${user.achievement.completedCount}/${user.achievement.achievementsTotal}"
        } else {
            userInfoDivider?.gone()
            achievementContainer?.gone()
        }
        actionContainer?.visible()
        // Each click creates a fresh UUID. It is sent as sendId and also logged as send_message_id
        // in the success or fail event, so the two records can be matched.
        inviteContainer?.setDebounceClickListener {
            userCardInviteClickEvent(user.user.sdkUserId, isFollowing)
            val clientMsgId = UUID.randomUUID().toString()
            val req = MessageSharingReq(
                messageParams = MessageParams(type = "game_invite")
            )
            // If encoding fails, the exception is logged, message becomes null and the fixed
            // placeholder text is sent as the sharing payload instead.
            val message = try {
                TapJson.json.encodeToString(MessageSharingReq.serializer(), req)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            RelationLiteRepository.sendSharingMessage(
                MessageShareRequest(
                    threadId = user.user.sdkUserId,
                    threadType = "user",
                    sharing = message ?: "json convert error",
                    sendId = clientMsgId
                ),
                object : TapTapCallback<SendSharingMessageResult> {
                    override fun onSuccess(result: SendSharingMessageResult) {
                        inviteMessageSendSuccessEvent(user.user.sdkUserId, clientMsgId, isFollowing)
                        showToast("发送成功")
                    }

                    // The failure path posts its event and toast through runOnMain, using the
                    // exception message both as the failure reason and as the toast text.
                    override fun onFail(exception: TapTapException) {
                        runOnMain {
                            inviteMessageSendFailEvent(
                                user.user.sdkUserId,
                                clientMsgId,
                                exception.message,
                                isFollowing
                            )
                            showToast(exception.message)
                        }
                    }
                }
            )
        }

        // The flags are stored before updateFollowingState runs so that later clicks and onResume
        // see the same state the UI shows.
        this.isFollowing = user.friendship.following
        this.isFollowedBy = user.friendship.followedBy
        updateFollowingState(
            user.friendship.following,
            user.friendship.followedBy,
            user.user.sdkUserId
        )
        // The profile is saved in dataStoreScope rather than lifecycleScope.
        dataStoreScope.launch {
            RelationLiteDataStore.saveUserProfile(user)
        }

        // When isFollowing is true, the click opens the unfollow confirmation dialog, which
        // reports back through unfollowResult. Otherwise it calls followUser, and on success the
        // result goes to handleUserFollowResult together with this fragment.
        followButton?.setOnClickListener {
            if (isFollowing) {
                userCardUnfollowBtnClickEvent(user.user.sdkUserId, isFollowing)
                UnfollowConfirmDialog.newInstance(user.user.sdkUserId, "user_card")
                    .show(activity?.fragmentManager, "")
            } else {
                userCardFollowBtnClickEvent(user.user.sdkUserId, isFollowing)
                RelationLiteRepository.followUser(
                    UserFollowRequest(userId = user.user.sdkUserId),
                    object : TapTapCallback<FriendsFollowItem> {
                        override fun onSuccess(result: FriendsFollowItem) {
                            handleUserFollowResult(result, this@RelationLiteUserProfilePortraitFragment)
                        }

                        override fun onFail(exception: TapTapException) {
                        }
                    }
                )
            }
        }
        // A second way into the same unfollow confirmation, placed in the action row shown for
        // mutual follows.
        unfollowContainer?.setDebounceClickListener {
            userCardUnfollowBtnClickEvent(user.user.sdkUserId, isFollowing)
            UnfollowConfirmDialog.newInstance(user.user.sdkUserId, "user_card")
                .show(activity?.fragmentManager, "")
        }
    }

    /**
     * Runs its body through runOnMain, so it can be called from collectors, callbacks or onResume.
     * There are three layouts. With (true, true) the follow button is hidden and the invite and
     * unfollow row is shown. With (false, any) a white-label "关注" button is shown. With (true,
     * false) a gray "已关注" button is shown. Every call also submits the exposure events for the
     * layout it shows.
     */
    private fun updateFollowingState(
        isFollowing: Boolean,
        isFollowedBy: Boolean,
        id: String
    ) = runOnMain {
        if (isFollowing && isFollowedBy) {
            // 好友关系
            followButton?.gone()
            actionContainer?.visible()
            userCardInviteExposeEvent(id, isFollowing)
            userCardUnfollowBtnExposeEvent(id, isFollowing)
        } else {
            if (!isFollowing) {
                userCardFollowBtnExposeEvent(id, isFollowing)
                // 关注按钮
                followButton?.visible()
                actionContainer?.gone()
                followButton?.setBackgroundResource(R.drawable.bg_follow_button_unfollowed)
                followButton?.text = "关注"
                followButton?.setTextColor(
                    resources.getColor(
                        com.taptap.sdk.common.R.color.tap_sdk_extension_buttonlabel_white
                    )
                )
            } else {
                userCardUnfollowBtnExposeEvent(id, isFollowing)
                // 已关注
                followButton?.visible()
                actionContainer?.gone()
                followButton?.setBackgroundResource(R.drawable.bg_follow_button_followed)
                followButton?.text = "已关注"
                followButton?.setTextColor(
                    resources.getColor(
                        com.taptap.sdk.common.R.color.tap_sdk_common_gray_07
                    )
                )
            }
        }
    }

    /**
     * The first showing is skipped because handleUserProfile already applies the state. Later
     * resumes redraw the buttons from the stored flags and submit the exposure events again.
     */
    override fun onResume() {
        super.onResume()
        if (!isFirstShown()) {
            updateFollowingState(isFollowing, isFollowedBy, userId)
        }
    }

    /**
     * The tracking helpers below build one event each, with a fixed action, page and object type.
     * Both context keys are filled the same way in every helper.
     */
    private fun userCardInviteExposeEvent(followUserId: String, isFollowing: Boolean) {
        UserCardInviteBtnExposeEvent.Builder()
            .action("view")
            .page("user_card")
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("invite_game_online_btn")
            .build()
            .submit()
    }

    private fun userCardInviteClickEvent(followUserId: String, isFollowing: Boolean) {
        UserCardInviteBtnClickEvent.Builder()
            .action("click")
            .page("user_card")
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("invite_game_online_btn")
            .build()
            .submit()
    }

    /**
     * Also submitted in the mutual-follow layout, where unfollowing is reached through
     * unfollowContainer rather than the follow button.
     */
    private fun userCardUnfollowBtnExposeEvent(followUserId: String, isFollowing: Boolean) {
        UserCardUnfollowBtnExposeEvent.Builder()
            .action("view")
            .page("user_card")
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("not_follow_btn")
            .build()
            .submit()
    }

    private fun userCardUnfollowBtnClickEvent(followUserId: String, isFollowing: Boolean) {
        UserCardUnfollowBtnClickEvent.Builder()
            .action("click")
            .page("user_card")
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("not_follow_btn")
            .build()
            .submit()
    }

    private fun userCardFollowBtnExposeEvent(followUserId: String, isFollowing: Boolean) {
        UserCardFollowBtnExposeEvent.Builder()
            .action("view")
            .page("user_card")
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("follow_btn")
            .build()
            .submit()
    }

    private fun userCardFollowBtnClickEvent(followUserId: String, isFollowing: Boolean) {
        UserCardFollowBtnClickEvent.Builder()
            .action("click")
            .page("user_card")
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .objectType("follow_btn")
            .build()
            .submit()
    }

    /**
     * Links the invite success to its request through send_message_id, the clientMsgId created for
     * that click.
     */
    private fun inviteMessageSendSuccessEvent(followUserId: String, messageId: String, isFollowing: Boolean) {
        InviteMessageSendSuccessEvent.Builder()
            .action("messageSendSuccess")
            .page("user_card")
            .objectType("invite_game_online_btn")
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", messageId)
            .build()
            .submit()
    }

    /**
     * Same as the success event, plus failed_reason taken from the exception message.
     */
    private fun inviteMessageSendFailEvent(followUserId: String, messageId: String, errorMsg: String, isFollowing: Boolean) {
        InviteMessageSendFailEvent.Builder()
            .action("messageSendFail")
            .page("user_card")
            .objectType("invite_game_online_btn")
            .putArgs("failed_reason", errorMsg)
            .putCtx("has_follow_btn", hasFollowBtn(isFollowing))
            .putCtx("card_sdk_user_id", followUserId)
            .putExtras("message_type", "message_invite_game_online")
            .putExtras("send_message_id", messageId)
            .build()
            .submit()
    }

    /**
     * Returns "1" when not following and "0" when following. In the mutual layout the follow
     * button is hidden, and the flag is still "0".
     */
    private fun hasFollowBtn(isFollowing: Boolean): String {
        return if (!isFollowing) {
            "1"
        } else {
            "0"
        }
    }

    companion object {
        private const val KEY_OPEN_ID = "KEY_OPEN_ID"
        private const val KEY_UNION_ID = "KEY_UNION_ID"

        /**
         * Both ids default to "", which onCreate reads back unchanged and passes to
         * getUserProfile.
         */
        fun newInstance(openId: String = "", unionId: String = ""): RelationLiteUserProfilePortraitFragment = RelationLiteUserProfilePortraitFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_OPEN_ID, openId)
                putString(KEY_UNION_ID, unionId)
            }
        }
    }
}
