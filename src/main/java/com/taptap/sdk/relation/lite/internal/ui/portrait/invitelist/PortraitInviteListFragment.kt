/*
 * Shows the player's friends so they can pick some and send each one an invite message, either to
 * a team or to the game. Friend pages come from RelationLiteDataStore through two flows. The first
 * page replaces the list and drives the empty state. Later pages are appended, and each page's
 * token becomes the cursor for the next load-more. Picks are mirrored between the main list
 * adapter and a horizontal strip of chosen friends, and the send area shows only while that strip
 * holds someone. Search filters the friends already loaded, and sending issues one sharing request
 * per chosen friend, closing the screen shortly after a success.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist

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
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.KeyboardChangeCallback
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository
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
import com.taptap.sdk.relation.lite.internal.track.SearchInputClickEvent
import com.taptap.sdk.relation.lite.internal.track.SearchInputEndEvent
import com.taptap.sdk.relation.lite.internal.ui.widgets.EmptyTipsView
import com.taptap.sdk.relation.lite.internal.ui.widgets.RefreshLoadRecyclerView
import com.taptap.sdk.relation.lite.internal.ui.widgets.SearchActionCallback
import com.taptap.sdk.relation.lite.internal.ui.widgets.SearchWidget
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Collectors, the keyboard callback and the view references are tied to this fragment's view, and
 * onDestroyView releases them.
 */
class PortraitInviteListFragment: BaseMessengerFragment() {

    companion object {
        private const val KEY_TEAM_ID = "KEY_TEAM_ID"

        /**
         * Keeps the team id in the arguments bundle so it is restored along with the fragment; an
         * empty id later selects the game invite over the team invite.
         */
        fun newInstance(teamId: String): PortraitInviteListFragment {
            val fragment = PortraitInviteListFragment()
            val bundle = Bundle()
            bundle.putString(KEY_TEAM_ID, teamId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * This page name is reused as both the page and the block value of every tracking event sent
     * from here.
     */
    override val trackPage: String
        get() = "invite_play_friend_list"

    override val layoutRes: Int
        get() = R.layout.relation_lite_fragment_portrait_invite

    /**
     * View references stay null until onViewCreated binds them, which is why every access goes
     * through a safe call.
     */
    private var searchWidget: SearchWidget? = null
    private var sendRv: RecyclerView? = null
    internal var inviteListRv: RefreshLoadRecyclerView? = null
    private var sendContainer: ViewGroup? = null
    private var emptyContainer: EmptyTipsView? = null
    internal var sendEdit: EditText? = null
    /**
     * The main list adapter owns the selection state, and the send button reads the chosen friends
     * from its selected list.
     */
    internal val inviteListAdapter = PortraitInviteListAdapter()
    /**
     * The strip of friends already chosen is kept in step with inviteListAdapter through the two
     * selection listeners.
     */
    private val sendListAdapter = PortraitSendFriendAdapter()

    /**
     * Filled from the arguments in onCreate; it stays empty when the fragment was built without
     * one.
     */
    private var teamId = ""
    /**
     * Holds the latest search keyword so the keyboard callback can report it when search input
     * ends.
     */
    private var searchKeyword = ""

    /**
     * Paging cursor passed to every load-more fetch. It is taken from the page token of every
     * page that arrives.
     */
    internal var nextPage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or key falls back to an empty id, which routes sending to the game
        // invite branch.
        teamId = arguments?.getString(KEY_TEAM_ID) ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchWidget = view.findViewById(R.id.portrait_invite_search_widget)
        sendRv = view.findViewById(R.id.portrait_invite_send_rv)
        inviteListRv = view.findViewById(R.id.portrait_invite_list_rv)
        sendContainer = view.findViewById(R.id.portrait_invite_send_container)
        sendEdit = view.findViewById(R.id.portrait_invite_send_edit)
        emptyContainer = view.findViewById(R.id.portrait_invite_list_empty_container)

        sendRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        sendRv?.adapter = sendListAdapter
        // Removing a friend from the strip also clears them in the main list, and the send area
        // hides once the strip reports it is empty.
        sendListAdapter.setSelectedListener(object : OnSelectedListener {
            override fun onUnselected(
                friend: FriendsListItem,
                isListEmpty: Boolean,
                fromSearch: Boolean
            ) {
                inviteListAdapter.unselectFriend(friend)
                if (isListEmpty) {
                    sendContainer?.gone()
                } else {
                    sendContainer?.visible()
                }
            }
        })
        // Click listeners look their views up through view, which is already set when
        // onViewCreated runs.
        initClickListeners()
        // Paired with the unregister call in onDestroyView, so a recreated view registers again
        // without keeping the old callback.
        TapRelationLiteInternal.registerKeyboardChangeCallback(keyboardChangeCallback)
        initSearch()
        initInviteList()
    }

    override fun onResume() {
        super.onResume()
        emptyContainer?.onResume()
    }

    /**
     * When the keyboard closes during a search, reports the keyword and the number of rows the
     * adapter currently shows, for example 3 after a keyword matched three friends; outside a
     * search nothing is sent.
     */
    private val keyboardChangeCallback = object : KeyboardChangeCallback {
        override fun onKeyboardHidden() {
            // Comparing with true treats a missing widget as not searching.
            if (searchWidget?.isSearching() == true) {
                SearchInputEndEvent.Builder()
                    .action("searchInputEnd")
                    .page(trackPage)
                    .objectType("search_user")
                    .putExtras("search_keyword", searchKeyword)
                    .putExtras("search_result_cnt", if (searchWidget?.isSearching() == true) inviteListAdapter.itemCount.toString() else "0")
                    .build()
                    .submit()
            }
        }
    }

    private fun initInviteList() {
        inviteListRv?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        inviteListRv?.adapter = inviteListAdapter
        // Refresh and load-more start enabled; a non-empty keyword turns them off and cancelling
        // the search turns them back on.
        inviteListRv?.setActionEnable(true)
        // Load-more reuses the current cursor. The first-page request, at the end, is the only one
        // passing true.
        inviteListRv?.onLoadMore = {
            RelationLiteDataStore.fetchFriendsList(nextPage)
        }

        // Selection changes in the main list are copied into the send strip, so both adapters hold
        // the same friends.
        inviteListAdapter.setOnSelectedChangeListener(object : OnSelectedListener {
            override fun onSelected(
                friend: FriendsListItem,
                isListEmpty: Boolean,
                fromSearch: Boolean
            ) {
                // Picking a friend always shows the send area, since the strip now has at least
                // one entry.
                sendListAdapter.addData(friend)
                sendContainer?.visible()
                // Picking from search results ends the search: the widget resets and the full
                // cached list comes back, with its empty-state handling.
                if (fromSearch) {
                    searchWidget?.reset()
                    updateFriendsList(RelationLiteDataStore.friendsList)
                }
            }

            override fun onUnselected(
                friend: FriendsListItem,
                isListEmpty: Boolean,
                fromSearch: Boolean
            ) {
                // The send area hides only when the adapter reports that no friend is left
                // selected.
                sendListAdapter.removeData(friend)
                if (isListEmpty) {
                    sendContainer?.gone()
                } else {
                    sendContainer?.visible()
                }
                // Unselecting from search also ends the search, but it restores the list through
                // setData alone, so list and empty-tip visibility stay as they were.
                if (fromSearch) {
                    searchWidget?.reset()
                    inviteListAdapter.setData(RelationLiteDataStore.friendsList)
                }
            }
        })

        // Appended pages are dropped while a search is active, so paging results never mix into
        // filtered search results. An empty page token tells the list there is nothing more to load.
        lifecycleScope.launch {
            // The cursor is replaced before the rows are checked, so load-more continues from the
            // newest token even while search hides the appended rows.
            RelationLiteDataStore.appendFriendsList.collectLatest { (list, page) ->
                nextPage = page
                inviteListRv?.finishLoadMore(page.isNotEmpty())
                // Comparing with false also drops the page when searchWidget is null, since null
                // never equals false.
                if (searchWidget?.isSearching() == false) {
                    inviteListAdapter.addData(list)
                }
            }
        }

        lifecycleScope.launch {
            // A fresh first page stores the paging cursor and replaces the whole list, including
            // the empty-state handling.
            RelationLiteDataStore.initFriendsList.collectLatest { (list, page) ->
                inviteListRv?.finishLoadMore(page.isNotEmpty())
                nextPage = page
                updateFriendsList(list)
            }
        }
        // Requested only once both collectors listen: the flows keep no value, so a page that
        // arrived before them would be lost.
        RelationLiteDataStore.fetchFriendsList(nextPage, true)
    }

    /**
     * An empty list shows the no-friends tip and hides both the list and the search widget,
     * because there is nothing to search; a non-empty list reverses this. The adapter receives the
     * list in both cases.
     */
    internal fun updateFriendsList(list: List<FriendsListItem>) {
        if (list.isEmpty()) {
            // 1: no friends tip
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

    // Serializes the sharing request, falling back to a placeholder text on failure.
    private fun toJsonString(req: MessageSharingReq): String {
        // A serialization exception is logged and becomes null, so the caller always gets a string
        // and the request still goes out, carrying the placeholder text as its sharing field.
        val result = try {
            TapJson.json.encodeToString(MessageSharingReq.serializer(), req)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        return result ?: "json convert error"
    }

    private fun initClickListeners() {
        // Closing finishes the whole host activity, not only this fragment.
        view?.findViewById<View>(R.id.portrait_friends_list_close_icon)?.setDebounceClickListener {
            activity?.finish()
        }
        view?.findViewById<View>(R.id.portrait_invite_send_button)?.setDebounceClickListener {
            // With no friend selected, the button shows a toast and sends nothing.
            if (inviteListAdapter.getSelectedList().isEmpty()) {
                showToast("请至少选择一位好友")
                return@setDebounceClickListener
            }

            // One id per selected friend, in the adapter's order; each id becomes the thread of
            // its own request.
            val sendToAll = inviteListAdapter.getSelectedList().map { it.user.sdkUserId }

            // The click is tracked before any request goes out, with the ids joined by commas, so
            // two friends give "id1,id2".
            InvitePlaySendBtnClickEvent.Builder()
                .action("click")
                .page(trackPage)
                .objectType("invite_play_send_btn")
                .putExtras(
                    "invite_friends_list",
                    sendToAll.joinToString(",")
                )
                .putExtras(
                    "invite_text",
                    sendEdit?.text.toString()
                )
                .putExtras(
                    "block",
                    trackPage
                )
                .build()
                .submit()

            // One id is generated per click and shared by every request in the batch, so failures
            // for different friends report the same send_message_id.
            val sendMessageId = UUID.randomUUID().toString()

            // A team id selects the team_invite sharing type and an empty one selects game_invite;
            // both carry the app id and an Extra built from teamId.
            if (teamId.isNotEmpty()) {
                sendToAll.forEach { targetSdkUserId ->
                    RelationLiteRepository.sendSharingMessage(
                        request = MessageShareRequest(
                            threadId = targetSdkUserId,
                            threadType = "user",
                            contents = sendEdit?.text.toString(),
                            sharing = toJsonString(
                                MessageSharingReq(
                                    messageParams = MessageParams(
                                        "team_invite",
                                        TapRelationLiteInternal.tapAppId,
                                        Extra(teamId)
                                    )
                                )
                            ),
                            sendId = sendMessageId
                        ),
                        callback = object : TapTapCallback<SendSharingMessageResult> {
                            // Logs one success event for each message in the result, then toasts
                            // and schedules the close; with several friends, every success
                            // schedules its own close.
                            override fun onSuccess(result: SendSharingMessageResult) {
                                result.list.forEach {
                                    InvitePlaySendBtnSendSuccessEvent.Builder()
                                        .action("messageSendSuccess")
                                        .page(trackPage)
                                        .objectType("invite_play_send_btn")
                                        .putExtras(
                                            "invite_sdk_user_id",
                                            targetSdkUserId
                                        )
                                        .putExtras(
                                            "invite_text",
                                            sendEdit?.text.toString()
                                        )
                                        .putExtras(
                                            "block",
                                            trackPage
                                        )
                                        .putExtras(
                                            "message_type",
                                            it.getTrackMessageType()
                                        )
                                        .putExtras(
                                            "message_id",
                                            it.messageId
                                        )
                                        .putExtras(
                                            "game_id",
                                            TapRelationLiteInternal.tapAppId
                                        )
                                        .build()
                                        .submit()
                                }
                                showToast("邀请成功")
                                // Finishing waits 500 ms after the toast, and the safe call skips
                                // the post when the view is already gone.
                                view?.postDelayed({
                                    activity?.finish()
                                }, 500L)
                            }

                            // A failure only toasts and tracks, so the screen stays open and the
                            // other friends' requests are unaffected. The tracked type is
                            // message_invite_join_game_team when no text was typed and
                            // message_words otherwise.
                            override fun onFail(exception: TapTapException) {
                                showToast(exception.getErrorMessage("邀请失败"))
                                InvitePlaySendBtnSendFailEvent.Builder()
                                    .action("messageSendFail")
                                    .page(trackPage)
                                    .objectType("invite_play_send_btn")
                                    .putArgs(
                                        "failed_reason",
                                        exception.message ?: ""
                                    )
                                    .putExtras(
                                        "invite_sdk_user_id",
                                        targetSdkUserId
                                    )
                                    .putExtras(
                                        "invite_text",
                                        sendEdit?.text.toString()
                                    )
                                    .putExtras(
                                        "block",
                                        trackPage
                                    )
                                    .putExtras(
                                        "message_type",
                                        if (sendEdit?.text.isNullOrEmpty()) "message_invite_join_game_team"
                                            else "message_words"
                                    )
                                    .putExtras(
                                        "send_message_id",
                                        sendMessageId
                                    )
                                    .build()
                                    .submit()
                            }

                        }
                    )
                }
            } else {
                // Sends per friend in the same way as the team branch, but with the game_invite
                // sharing type, and here the toast comes before the success events.
                sendToAll.forEach { targetSdkUserId ->
                    RelationLiteRepository.sendSharingMessage(
                        request = MessageShareRequest(
                            threadId = targetSdkUserId,
                            threadType = "user",
                            contents = sendEdit?.text.toString(),
                            sharing = toJsonString(
                                MessageSharingReq(
                                    messageParams = MessageParams(
                                        "game_invite",
                                        TapRelationLiteInternal.tapAppId,
                                        Extra(teamId)
                                    )
                                )
                            ),
                            sendId = sendMessageId
                        ),
                        callback = object : TapTapCallback<SendSharingMessageResult> {
                            override fun onSuccess(result: SendSharingMessageResult) {
                                showToast("邀请成功")
                                result.list.forEach {
                                    InvitePlaySendBtnSendSuccessEvent.Builder()
                                        .action("messageSendSuccess")
                                        .page(trackPage)
                                        .objectType("invite_play_send_btn")
                                        .putExtras(
                                            "invite_sdk_user_id",
                                            targetSdkUserId
                                        )
                                        .putExtras(
                                            "invite_text",
                                            sendEdit?.text.toString()
                                        )
                                        .putExtras(
                                            "block",
                                            trackPage
                                        )
                                        .putExtras(
                                            "message_type",
                                            it.getTrackMessageType()
                                        )
                                        .putExtras(
                                            "game_id",
                                            TapRelationLiteInternal.tapAppId
                                        )
                                        .putExtras(
                                            "message_id",
                                            it.messageId
                                        )
                                        .build()
                                        .submit()
                                }
                                view?.postDelayed({
                                    activity?.finish()
                                }, 500L)
                            }

                            // On failure the tracked type is message_invite_game_online when no
                            // text was typed and message_words otherwise, again with the batch's
                            // shared send id.
                            override fun onFail(exception: TapTapException) {
                                showToast(exception.getErrorMessage("邀请失败"))
                                InvitePlaySendBtnSendFailEvent.Builder()
                                    .action("messageSendFail")
                                    .page(trackPage)
                                    .objectType("invite_play_send_btn")
                                    .putArgs(
                                        "failed_reason",
                                        exception.message ?: ""
                                    )
                                    .putExtras(
                                        "invite_sdk_user_id",
                                        targetSdkUserId
                                    )
                                    .putExtras(
                                        "invite_text",
                                        sendEdit?.text.toString()
                                    )
                                    .putExtras(
                                        "block",
                                        trackPage
                                    )
                                    .putExtras(
                                        "message_type",
                                        if (sendEdit?.text.isNullOrEmpty()) "message_invite_game_online"
                                            else "message_words"
                                    )
                                    .putExtras(
                                        "send_message_id",
                                        sendMessageId
                                    )
                                    .build()
                                    .submit()
                            }

                        }
                    )
                }
            }
        }
    }

    private fun initSearch() {
        searchWidget?.setEnableCancel(true)
        searchWidget?.setActionCallback(object : SearchActionCallback {
            // Starting a search empties the list, so no rows show until a keyword is typed.
            override fun onStartSearching() {
                SearchInputClickEvent.Builder()
                    .action("click")
                    .page(trackPage)
                    .objectType("search_user_input")
                    .build()
                    .submit()
                inviteListAdapter.setData(emptyList())
            }

            override fun onKeywordChange(keyword: String) {
                // Stored before any branch, so the keyboard callback also sees a cleared keyword.
                searchKeyword = keyword
                // A cleared keyword leaves an empty but visible list and returns before filtering;
                // refresh and load-more stay disabled until the search is cancelled.
                if (keyword.isEmpty()) {
                    inviteListAdapter.setData(emptyList())
                    inviteListRv?.visible()
                    emptyContainer?.hide()
                    return
                } else {
                    emptyContainer?.hide()
                    // Paging is turned off while filtering, so load-more cannot append pages to
                    // the search results.
                    inviteListRv?.setActionEnable(false)
                }
                // Matches a case-insensitive substring of name or alias among friends already
                // loaded, so friends on pages not yet fetched never appear. For example, "an"
                // matches the name Dana or the alias ANNA.
                val filtered = RelationLiteDataStore.friendsList.filter {
                    it.user.name.contains(keyword, ignoreCase = true) ||
                            it.user.alias.contains(keyword, ignoreCase = true)
                }
                // With no match, the no-result tip replaces the list.
                if (filtered.isEmpty()) {
                    inviteListRv?.gone()
                    // 2: no search result tip
                    emptyContainer?.setTipsType(2)
                    emptyContainer?.show()
                } else {
                    inviteListRv?.visible()
                    emptyContainer?.hide()
                }
                // The adapter receives the keyword along with the filtered rows.
                inviteListAdapter.setSearchResult(filtered, keyword)
            }

            // Cancelling turns paging back on, hides the keyboard for the search field and
            // restores the full cached list with its empty-state handling.
            override fun onCancelSearch(edit: EditText) {
                inviteListRv?.setActionEnable(true)
                imeService.hideSoftInputFromWindow(edit.windowToken, 0)
                updateFriendsList(RelationLiteDataStore.friendsList)
            }
        })
    }

    /**
     * Releases what onViewCreated set up, so a later view starts with fresh state.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The data store is cleared every time this view goes away.
        RelationLiteDataStore.clear()
        TapRelationLiteInternal.unregisterKeyboardChangeCallback(keyboardChangeCallback)
        // A new view launches collectors of its own in initInviteList.
        lifecycleScope.coroutineContext.cancelChildren()
    }
}
