/*
 * Shows a landscape list of friends that the user picks from to send an invitation message, with a
 * search box and a horizontal strip of the friends chosen so far. Friend pages come from
 * RelationLiteDataStore: the first fetch arrives on initFriendsList, and each load-more request
 * for nextPage arrives on appendFriendsList. Two OnSelectedListener callbacks keep the adapters in
 * step: picking a friend in the vertical list adds them to the strip, and removing them from the
 * strip unselects them in the list. Pressing send posts one sharing message per selected friend, a
 * team invite when newInstance got a non-empty team id and a game invite otherwise, and submits
 * tracking events for the click and for each result. View setup runs once per view, and
 * onDestroyView undoes it so the next view starts over.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.taptap.sdk.androidx.recyclerview.widget.LinearLayoutManager
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.isVisible
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.KeyboardChangeCallback
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerFragment
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.extensions.getTrackMessageType
import com.taptap.sdk.relation.lite.internal.model.Extra
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.model.MessageParams
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.MessageSharingReq
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.track.InvitePlaySendBtnClickEvent
import com.taptap.sdk.relation.lite.internal.track.InvitePlaySendBtnSendFailEvent
import com.taptap.sdk.relation.lite.internal.track.InvitePlaySendBtnSendSuccessEvent
import com.taptap.sdk.relation.lite.internal.track.SearchInputEndEvent
import com.taptap.sdk.relation.lite.internal.ui.widgets.EmptyTipsView
import com.taptap.sdk.relation.lite.internal.ui.widgets.RefreshLoadRecyclerView
import com.taptap.sdk.relation.lite.internal.ui.widgets.SearchActionCallback
import com.taptap.sdk.relation.lite.internal.ui.widgets.SearchWidget
import java.util.UUID
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Build it through newInstance so the team id argument is present. A bare constructor leaves
 * arguments null, so teamId stays empty and every send takes the game-invite branch.
 */
internal class LandscapeInviteListFragment : BaseMessengerFragment() {

    /**
     * Owns the selection state: its getSelectedList decides who is messaged when send is pressed,
     * while sendListAdapter only mirrors those picks in the strip.
     */
    private val inviteListAdapter = LandscapeInviteListAdapter()
    private val sendListAdapter = LandscapeSendFriendAdapter()
    private var searchWidget: SearchWidget? = null
    private var sendRv: RecyclerView? = null
    private var emptyContainer: EmptyTipsView? = null

    var inviteListRv: RefreshLoadRecyclerView? = null
    /**
     * Paging cursor taken from the last page received. An empty value means there is no further
     * page: finishLoadMore is passed page.isNotEmpty(), which is false in that case. It is also
     * saved and restored with the instance state.
     */
    var nextPage: String = ""

    var sendContainer: ViewGroup? = null
    var sendEdit: EditText? = null

    /**
     * Guards onViewCreated so listeners, collectors and the keyboard callback are set up once per
     * view. onDestroyView clears it so that a recreated view is wired again instead of being
     * skipped.
     */
    private var isInitialized: Boolean = false
    /**
     * Read once in onCreate. A non-empty value selects the team_invite message type and is carried
     * in Extra. An empty value selects game_invite.
     */
    private var teamId: String = ""
    /**
     * Last keyword typed into the search widget, kept only so the keyboard-hidden tracking event
     * can report it.
     */
    private var searchKeyword: String = ""

    override val trackPage: String
        get() = PAGE

    override val layoutRes: Int
        get() = R.layout.relation_lite_fragment_landscape_invite_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle and a missing key both leave teamId as the empty string.
        teamId = arguments?.getString(KEY_TEAM_ID, "") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!isInitialized) {
            // Runs before the fields below are assigned. It looks buttons up through the
            // fragment's view, which is already attached when onViewCreated runs.
            initClickListeners()

            searchWidget = view.findViewById(R.id.landscape_lite_invite_list_search)
            sendRv = view.findViewById(R.id.landscape_lite_invite_send_rv)
            inviteListRv = view.findViewById(R.id.landscape_lite_invite_list_rv)
            sendContainer = view.findViewById(R.id.landscape_lite_invite_send_container)
            sendEdit = view.findViewById(R.id.landscape_lite_invite_send_edit)
            emptyContainer = view.findViewById(R.id.landscape_lite_invite_list_empty_container)

            // Paired with the unregister call in onDestroyView. If it were registered again for a
            // new view without being unregistered, the same callback object would be held twice.
            TapRelationLiteInternal.registerKeyboardChangeCallback(keyboardChangeCallback)

            searchWidget?.setEditBackground(R.drawable.bg_input_edit_gray_landscape)
            initInviteList()

            // The strip of chosen friends scrolls sideways.
            sendRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            sendRv?.adapter = sendListAdapter
            // Removing a friend from the strip is pushed back to the invite list so both adapters
            // agree on who is selected. isEmpty reports whether the strip is now empty, and the
            // send bar hides only in that case.
            sendListAdapter.setSelectedListener(object : OnSelectedListener {
                override fun onUnselected(friend: FriendsListItem, isEmpty: Boolean, fromSearch: Boolean) {
                    inviteListAdapter.unselectFriend(friend)
                    if (isEmpty) {
                        sendContainer?.gone()
                    } else {
                        sendContainer?.visible()
                    }
                }
            })

            initSearch()
            isInitialized = true
        }
    }

    override fun onResume() {
        super.onResume()

        emptyContainer?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Plain string keys. onViewStateRestored reads them back with the same keys and with empty
        // or false defaults.
        outState.putString("searchKeyword", searchKeyword)
        outState.putString("nextPage", nextPage)
        outState.putBoolean("isInitialized", isInitialized)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // A null bundle, as on first creation, leaves every field as it is.
        savedInstanceState?.let {
            searchKeyword = it.getString("searchKeyword", "")
            nextPage = it.getString("nextPage", "")
            isInitialized = it.getBoolean("isInitialized", false)
        }
    }

    /**
     * Attaches the vertical list, wires paging to the data store and installs the selection
     * listener. Paging stays enabled until a search turns it off.
     */
    private fun initInviteList() {
        inviteListRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        inviteListRv?.adapter = inviteListAdapter
        inviteListRv?.setActionEnable(true)
        // Reads nextPage when the scroll reaches the end, so each request asks for the page after
        // the last one received.
        inviteListRv?.onLoadMore = {
            RelationLiteDataStore.fetchFriendsList(nextPage)
        }

        lifecycleScope.launch {
            // Load-more results are added to what the adapter already holds, so the list grows
            // page by page. For example, two pages of 20 give 40 rows.
            RelationLiteDataStore.appendFriendsList.collectLatest { (list, page) ->
                nextPage = page
                inviteListRv?.finishLoadMore(page.isNotEmpty())
                inviteListAdapter.addData(list)
            }
        }
        lifecycleScope.launch {
            // The first page replaces the adapter's data through updateFriendsList, which also
            // shows or hides the empty view and the search box depending on whether the list is
            // empty.
            RelationLiteDataStore.initFriendsList.collectLatest { (list, page) ->
                nextPage = page
                inviteListRv?.finishLoadMore(page.isNotEmpty())
                updateFriendsList(list)
            }
        }
        // The first fetch starts from whatever nextPage holds: empty on a fresh instance, or the
        // restored value if the fields were already set. Results arrive on initFriendsList, and
        // later pages arrive on appendFriendsList. It is requested only once both collectors
        // listen: the flows keep no value, so a page that arrived before them would be lost.
        RelationLiteDataStore.fetchFriendsList(nextPage, true)

        inviteListAdapter.setOnSelectedChangeListener(object : OnSelectedListener {
            // A pick made from search results resets the search widget and puts back the data
            // store's full friendsList. The user then sees every friend again, with the new pick
            // marked.
            override fun onSelected(friend: FriendsListItem, isEmpty: Boolean, fromSearch: Boolean) {
                sendListAdapter.addData(friend)
                // Only switches the send bar on when it is not already showing. Adding further
                // friends leaves it as it is.
                if (sendContainer?.isVisible() != true) {
                    sendContainer?.visible()
                }

                if (fromSearch) {
                    searchWidget?.reset()
                    updateFriendsList(RelationLiteDataStore.friendsList)
                }
            }

            // Removes the friend from the strip. isEmpty, reported by the adapter, decides whether
            // the send bar stays.
            override fun onUnselected(friend: FriendsListItem, isEmpty: Boolean, fromSearch: Boolean) {
                sendListAdapter.removeData(friend)

                if (isEmpty) {
                    sendContainer?.gone()
                } else {
                    sendContainer?.visible()
                }

                if (fromSearch) {
                    searchWidget?.reset()
                    // Unlike onSelected, this restores the full list with setData directly. The
                    // empty view and search box keep their current visibility.
                    inviteListAdapter.setData(RelationLiteDataStore.friendsList)
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The data store is reset together with the view. The next view therefore begins from its
        // own first fetch rather than from pages cached for this one.
        RelationLiteDataStore.clear()
        TapRelationLiteInternal.unregisterKeyboardChangeCallback(keyboardChangeCallback)
        // A new view of this fragment is set up again, with collectors of its own.
        lifecycleScope.coroutineContext.cancelChildren()
        isInitialized = false
    }

    private fun initClickListeners() {
        // Closing finishes the whole host activity, not just this fragment.
        view?.findViewById<View>(R.id.landscape_lite_invite_list_close)?.apply {
            setDebounceClickListener {
                activity?.finish()
            }
        }

        view?.findViewById<View>(R.id.landscape_lite_invite_send_button)?.apply {
            setDebounceClickListener {
                // With nothing selected, nothing is tracked or sent: a toast is shown and the
                // handler returns.
                if (inviteListAdapter.getSelectedList().isEmpty()) {
                    showToast("请至少选择一位好友")
                    return@setDebounceClickListener
                }

                // Each selected friend's sdkUserId becomes the thread id of a separate message.
                // Three selected friends therefore produce three requests from one press.
                val usersList = inviteListAdapter.getSelectedList().map { it.user.sdkUserId }

                // The click event is submitted before any request. It lists the selected ids
                // joined with commas, for example "a,b,c", plus the current text of the message
                // box.
                InvitePlaySendBtnClickEvent.Builder()
                    .action("click")
                    .page(PAGE)
                    .objectType("invite_play_send_btn")
                    .putExtras("invite_friends_list", usersList.joinToString(","))
                    .putExtras("invite_text", sendEdit?.text.toString())
                    .putExtras("block", PAGE)
                    .build()
                    .submit()

                // One id is shared by every request from this press and is reported in the fail
                // events, so the messages of a single press can be matched up.
                val sendMessageId = UUID.randomUUID().toString()
                // Chooses between the team and game invite shapes. Both branches build the same
                // request and differ only in the params type and in the message_type reported on
                // failure.
                if (teamId.isNotEmpty()) {
                    usersList.forEach { userId ->
                        RelationLiteRepository.sendSharingMessage(
                            request = MessageShareRequest(
                                threadId = userId,
                                threadType = USER,
                                contents = sendEdit?.text.toString(),
                                sharing = MessageSharingReq(
                                    messageParams = MessageParams(
                                        type = "team_invite",
                                        appId = TapRelationLiteInternal.tapAppId,
                                        extra = Extra(
                                            teamId = teamId,
                                        ),
                                    ),
                                ).let { req ->
                                    try {
                                        // If encoding throws, the error is logged and the literal
                                        // "json convert error" is sent as the content instead of
                                        // aborting the send.
                                        TapJson.json.encodeToString(MessageSharingReq.serializer(), req)
                                    } catch (e: Exception) {
                                        TapLogger.loge("TapJson", throwable = e)
                                        null
                                    }
                                } ?: "json convert error",
                                sendId = sendMessageId,
                            ), object : TapTapCallback<SendSharingMessageResult> {
                                // Called once per friend. Each success submits one tracking event
                                // per item in result.list, using that item's message id and type,
                                // then shows a toast and schedules finishing the activity.
                                override fun onSuccess(result: SendSharingMessageResult) {
                                    result.list.forEach { item ->
                                        InvitePlaySendBtnSendSuccessEvent.Builder()
                                            .action("messageSendSuccess")
                                            .page(PAGE)
                                            .objectType("invite_play_send_btn")
                                            .putExtras("invite_sdk_user_id", userId)
                                            .putExtras("invite_text", sendEdit?.text.toString())
                                            .putExtras("block", PAGE)
                                            .putExtras("message_type", item.getTrackMessageType())
                                            .putExtras("message_id", item.messageId)
                                            .putExtras("game_id", TapRelationLiteInternal.tapAppId)
                                            .build()
                                            .submit()
                                    }
                                    showToast("邀请成功")
                                    // The delay lets the toast show before the activity closes. If
                                    // the fragment has no view by the time the callback runs, view
                                    // is null and nothing is scheduled.
                                    view?.postDelayed({
                                        activity?.finish()
                                    }, 500)
                                }

                                // Each failure shows its own toast, using the exception's message
                                // with a fixed fallback text. The fail event carries
                                // send_message_id instead of a message id, and its message_type
                                // depends only on the text box: team join when the text is empty,
                                // words otherwise.
                                override fun onFail(exception: TapTapException) {
                                    showToast(exception.getErrorMessage("邀请失败"))
                                    InvitePlaySendBtnSendFailEvent.Builder()
                                        .action("messageSendFail")
                                        .page(PAGE)
                                        .objectType("invite_play_send_btn")
                                        .putArgs("failed_reason", exception.message ?: "")
                                        .putExtras("invite_sdk_user_id", userId)
                                        .putExtras("invite_text", sendEdit?.text.toString())
                                        .putExtras("block", PAGE)
                                        .putExtras("message_type", if (sendEdit?.text.isNullOrEmpty()) MESSAGE_INVITE_JOIN_GAME_TEAM else MESSAGE_WORDS)
                                        .putExtras("send_message_id", sendMessageId)
                                        .build()
                                        .submit()
                                }
                            }
                        )
                    }
                } else {
                    // Game invite: same flow as the team branch, with params type game_invite.
                    // Extra still carries teamId, which is empty on this path.
                    usersList.forEach { userId ->
                        RelationLiteRepository.sendSharingMessage(
                            request = MessageShareRequest(
                                threadId = userId,
                                threadType = USER,
                                contents = sendEdit?.text.toString(),
                                sharing = MessageSharingReq(
                                    messageParams = MessageParams(
                                        type = "game_invite",
                                        appId = TapRelationLiteInternal.tapAppId,
                                        extra = Extra(
                                            teamId = teamId,
                                        ),
                                    ),
                                ).let { req ->
                                    try {
                                        TapJson.json.encodeToString(MessageSharingReq.serializer(), req)
                                    } catch (e: Exception) {
                                        TapLogger.loge("TapJson", throwable = e)
                                        null
                                    }
                                } ?: "json convert error",
                                sendId = sendMessageId,
                            ), object : TapTapCallback<SendSharingMessageResult> {
                                override fun onSuccess(result: SendSharingMessageResult) {
                                    result.list.forEach { item ->
                                        InvitePlaySendBtnSendSuccessEvent.Builder()
                                            .action("messageSendSuccess")
                                            .page(PAGE)
                                            .objectType("invite_play_send_btn")
                                            .putExtras("invite_sdk_user_id", userId)
                                            .putExtras("invite_text", sendEdit?.text.toString())
                                            .putExtras("block", PAGE)
                                            .putExtras("message_type", item.getTrackMessageType())
                                            .putExtras("game_id", TapRelationLiteInternal.tapAppId)
                                            .putExtras("message_id", item.messageId)
                                            .build()
                                            .submit()
                                    }
                                    showToast("邀请成功")
                                    view?.postDelayed({
                                        activity?.finish()
                                    }, 500)
                                }

                                // Mirrors the team branch's failure handling. Only the
                                // message_type used for an empty text box differs: game online
                                // instead of team join.
                                override fun onFail(exception: TapTapException) {
                                    showToast(exception.getErrorMessage("邀请失败"))
                                    InvitePlaySendBtnSendFailEvent.Builder()
                                        .action("messageSendFail")
                                        .page(PAGE)
                                        .objectType("invite_play_send_btn")
                                        .putArgs("failed_reason", exception.message ?: "")
                                        .putExtras("invite_sdk_user_id", userId)
                                        .putExtras("invite_text", sendEdit?.text.toString())
                                        .putExtras("block", PAGE)
                                        .putExtras("message_type", if (sendEdit?.text.isNullOrEmpty()) MESSAGE_INVITE_GAME_ONLINE else MESSAGE_WORDS)
                                        .putExtras("send_message_id", sendMessageId)
                                        .build()
                                        .submit()
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    private fun initSearch() {
        // Gives the widget a cancel action, which leads to onCancelSearch below.
        searchWidget?.setEnableCancel(true)
        searchWidget?.setActionCallback(object : SearchActionCallback {
            // Tracks a click tagged with the horizontal style and empties the list, so results
            // appear only once a keyword is typed.
            override fun onStartSearching() {
                RelationLiteTracker.click(PAGE, "search_user_input", hashMapOf("ui_style_type" to "horizontal_screen"))
                inviteListAdapter.setData(emptyList()) // 清空列表，避免无搜索关键词时展示列表
            }

            // Filters only the friends already held in the data store's friendsList, with no
            // network call. A friend matches when the name or the alias contains the keyword,
            // ignoring case. For example, "an" matches the name "Dan" or the alias "ANNA".
            override fun onKeywordChange(keyword: String) {
                searchKeyword = keyword

                if (keyword.isEmpty()) {
                    inviteListAdapter.setData(emptyList()) // 清空列表，避免无搜索关键词时展示列表
                    inviteListRv?.visible()
                    emptyContainer?.hide()
                    return
                }

                // Load-more stays off while filtering, so a page arriving mid-search cannot be
                // mixed into the filtered rows. onCancelSearch turns it back on.
                inviteListRv?.setActionEnable(false)

                RelationLiteDataStore.friendsList
                    .filter { it.user.name.contains(keyword, true) || it.user.alias.contains(keyword, true) }
                    .let {
                        // No match hides the list and shows the empty view with tips type 2.
                        // updateFriendsList uses type 1 when there are no friends at all.
                        if (it.isEmpty()) {
                            inviteListRv?.gone()
                            emptyContainer?.setTipsType(2)
                            emptyContainer?.show()
                        } else {
                            inviteListRv?.visible()
                            emptyContainer?.hide()
                        }
                        // The keyword is passed to the adapter along with the matches.
                        inviteListAdapter.setSearchData(it, keyword)
                    }
            }

            // Turns paging back on, hides the soft keyboard for the search field and restores the
            // full list, including its empty-view handling.
            override fun onCancelSearch(edit: EditText) {
                inviteListRv?.setActionEnable(true)
                imeService.hideSoftInputFromWindow(edit.windowToken, 0)
                updateFriendsList(RelationLiteDataStore.friendsList)
            }
        })
    }

    /**
     * Replaces the adapter's rows and sets the surrounding views. An empty list hides both the
     * list and the search box, since there is nothing to search, and shows the empty view with
     * tips type 1.
     */
    fun updateFriendsList(list: List<FriendsListItem>) {
        if (list.isEmpty()) {
            emptyContainer?.setTipsType(1)
            emptyContainer?.show()
            inviteListRv?.gone()
            searchWidget?.gone()
        } else {
            emptyContainer?.hide()
            inviteListRv?.visible()
            searchWidget?.visible()
        }

        inviteListAdapter.setData(list)
    }

    /**
     * Hiding the keyboard counts as the end of a search input. The event is submitted only while a
     * search is active and reports the last keyword and the adapter's current row count as
     * strings.
     */
    private var keyboardChangeCallback = object : KeyboardChangeCallback {
        override fun onKeyboardHidden() {
            if (searchWidget?.isSearching() == true) {
                SearchInputEndEvent.Builder()
                    .action("searchInputEnd")
                    .page(PAGE)
                    .objectType("search_user")
                    .putExtras("search_keyword", searchKeyword)
                    .putExtras("search_result_cnt", if (searchWidget?.isSearching() == true) inviteListAdapter.itemCount.toString() else "0")
                    .build()
                    .submit()
            }
        }
    }

    companion object {
        private const val PAGE = "invite_play_friend_list"
        private const val KEY_TEAM_ID = "KEY_TEAM_ID"
        private const val USER = "user"
        private const val MESSAGE_WORDS = "message_words"
        private const val MESSAGE_INVITE_JOIN_GAME_TEAM = "message_invite_join_game_team"
        private const val MESSAGE_INVITE_GAME_ONLINE = "message_invite_game_online"

        /**
         * Stores teamId in the arguments so that onCreate can read it back. The default empty
         * string makes every send a game invite, while any non-empty id makes it a team invite.
         */
        fun newInstance(teamId: String = ""): LandscapeInviteListFragment {
            return LandscapeInviteListFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_TEAM_ID, teamId)
                }
            }
        }
    }
}
