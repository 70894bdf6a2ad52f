/*
 * Shows a user's profile card inside the host activity's content area. newInstance stores the
 * dialog arguments as JSON in the fragment Bundle, and onCreate decodes them. onViewCreated then
 * wires the RecyclerView, registers a state listener on the view model and requests the profile by
 * open and union id. Each Success state records tracking fields and rebuilds the adapter's item
 * list from the profile, while Loading and Error states change nothing. onStart sizes the root
 * view by orientation, and hide finishes the whole host activity.
 */
package com.taptap.sdk.profile.support.internal.ui

import android.app.FragmentManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.androidx.recyclerview.widget.LinearLayoutManager
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.extensions.getColorRes
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.UserProfileAdapter
import com.taptap.sdk.profile.support.internal.adapter.items.AchievementItem
import com.taptap.sdk.profile.support.internal.adapter.items.FollowButtonItem
import com.taptap.sdk.profile.support.internal.adapter.items.GameDurationItem
import com.taptap.sdk.profile.support.internal.adapter.items.HeaderItem
import com.taptap.sdk.profile.support.internal.adapter.items.LeaderboardItem
import com.taptap.sdk.profile.support.internal.adapter.items.RelationItem
import com.taptap.sdk.profile.support.internal.adapter.items.UserProfileItem
import com.taptap.sdk.profile.support.internal.base.BaseProfileFragment
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileFactory
import com.taptap.sdk.profile.support.internal.viewmodel.SimpleUserProfileViewModel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class UserProfileFragment : BaseProfileFragment() {

    private var recyclerView: RecyclerView? = null
    /**
     * Set only when the Bundle carries the JSON string. onViewCreated reads it, so a fragment
     * built without newInstance throws UninitializedPropertyAccessException there.
     */
    private lateinit var dialogArgs: UserProfileDialogArguments
    private var rootView: View? = null
    private val adapter = UserProfileAdapter()
    override fun getTrackPage(): String = "user_card"
    /**
     * Created once, when the fragment is constructed. RelationItem and FollowButtonItem receive
     * this same instance, so their actions feed the listener registered in setupObservers.
     */
    internal val viewModel = SimpleUserProfileFactory().create()

    companion object {
        internal fun newInstance(arguments: UserProfileDialogArguments): UserProfileFragment {
            return UserProfileFragment()
                .apply {
                    this.arguments = Bundle().apply {
                        // The key must match the one read back in onCreate.
                        putString(
                            "extra_com_taptap_sdk_profile_support_user_profile",
                            Json.encodeToString(arguments)
                        )
                    }
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString("extra_com_taptap_sdk_profile_support_user_profile")?.let {
            dialogArgs = TapJson.json.decodeFromString<UserProfileDialogArguments>(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.support_dialog_fragment_user_profile, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        setupViews(view)
        setupObservers()
        // The request goes out only after setupObservers, so the listener is already registered
        // when the first state is reported.
        viewModel.getUserProfile(dialogArgs.openId, dialogArgs.unionId)
    }

    override fun onStart() {
        super.onStart()
        applyWindowSize()
    }

    override fun onPageExposure() {
        adapter.exposure()
    }

    override fun onResetExposure() {
        adapter.resetExposure()
    }

    private fun setupViews(view: View) {
        recyclerView = view.findViewById(R.id.user_profile_rv)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(activity)
    }

    private fun setupObservers() {
        viewModel.addStateListener { uiState ->
            activity?.runOnUiThread {
                when (uiState) {
                    is SimpleUserProfileViewModel.UiState.Loading -> {}
                    is SimpleUserProfileViewModel.UiState.Success -> {
                        // Tracking context gets the card's user id and "1" or "0" for the follow
                        // button before the list is rebuilt.
                        trackCtxMap.putAll(
                            mapOf(
                                "card_sdk_user_id" to uiState.data.sdkUserId,
                                "has_follow_btn" to hasFollowBtn(uiState.data.isFollowing)
                            )
                        )
                        updateUI(uiState.data)
                    }

                    is SimpleUserProfileViewModel.UiState.Error -> {}
                }
            }
        }
    }

    // The follow button is shown only while the user is not yet followed
    private fun hasFollowBtn(following: Boolean) = if (!following) "1" else "0"


    private fun updateUI(state: UserProfileState) {
        val items = generateItems(state)
        adapter.setData(items)
    }

    /**
     * Builds the rows in a fixed order: header, game time, achievements, leaderboard, then either
     * a relation row or a follow button. A deleted or deactivated account gets only the header and
     * the follow button. A mutual follow (isFollowing and followedBy) with TapRelation or
     * TapRelationLite present ends the list with RelationItem instead of the follow button.
     */
    private fun generateItems(state: UserProfileState): List<UserProfileItem> {
        return mutableListOf<UserProfileItem>().apply {
            add(HeaderItem(state, this@UserProfileFragment))

            if (!state.isDeleted && !state.isDeactivated && state.gameTime.isNotEmpty()) {
                add(GameDurationItem(state.gameTime, this@UserProfileFragment))
            }

            if (!state.isDeleted && !state.isDeactivated && state.achievementTotalCount > 0) {
                val achievementCount =
                    "${state.achievementCompletedCount}/${state.achievementTotalCount}"
                add(
                    AchievementItem(
                        state.hasPlatinum, achievementCount, this@UserProfileFragment
                    )
                )
            }
            if (!state.isDeleted && !state.isDeactivated && state.leaderboardId.isNotEmpty()) {
                // rankDisplay wins when present. Otherwise a numeric rank of 5 becomes "5", and if
                // both are null the rank is an empty string.
                val rank = (state.rankDisplay ?: state.rank?.toString()).orEmpty()
                add(
                    LeaderboardItem(
                        state.leaderboardName,
                        rank,
                        getColorRes(com.taptap.sdk.common.R.color.tap_sdk_common_gray_08),
                        this@UserProfileFragment
                    )
                )
            }
            if (!state.isDeleted && !state.isDeactivated && state.isFollowing && state.followedBy) {
                if (TapSdkChecker.checkModule("TapRelation") || TapSdkChecker.checkModule("TapRelationLite")) {
                    add(
                        RelationItem(
                            state, viewModel = viewModel, this@UserProfileFragment
                        )
                    )
                    // This leaves only the apply block, so the list is still returned, just
                    // without FollowButtonItem.
                    return@apply
                }
            }

            add(
                FollowButtonItem(
                    state, viewModel = viewModel, this@UserProfileFragment
                )
            )
        }
    }

    private fun applyWindowSize() {
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Landscape uses 256 and portrait uses 300, both converted with toPx, while the height
        // wraps the content.
        val width = if (isLandscape()) {
            256f.toPx()
        } else {
            300f.toPx()
        }

        // If the root view has no layout params, the safe call yields null and the size is left
        // unchanged. onStart runs after onViewCreated, so rootView is set by this point.
        rootView?.layoutParams = rootView?.layoutParams?.apply {
            this.width = width
            this.height = height
        }
    }

    fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            // replace swaps out whatever fragment occupies the activity's content container. Any
            // exception from the transaction is printed and swallowed, so show never throws.
            ft.replace(android.R.id.content, this, tag)
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hide() {
        // Closes the host activity rather than only removing this fragment.
        activity?.finish()
    }
}
