/*
 * Adapter for the list of friends that can be invited. It shows either a full list or a search
 * result, and keeps the selection in a separate list so that choices survive new data and
 * searches. Binding derives each row's checkmark from that selection and picks which name to show
 * from the current keyword. A tap toggles selection, capped at nine, and reports it through
 * `OnSelectedListener`. `unselectFriend` lets another view drop a friend and refresh the
 * checkmarks.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.extensions.getName
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform

@SuppressLint("NotifyDataSetChanged")
internal class PortraitInviteListAdapter : RecyclerView.Adapter<PortraitInviteVH>() {

    /**
     * Rows currently displayed; the full list and a search result both replace its contents.
     */
    private val inviteFriendList: MutableList<FriendsListItem> = mutableListOf()
    /**
     * Selection is held apart from the displayed rows, so it is not cleared by `setData` or
     * `setSearchResult`.
     */
    private val selectedFriendList: MutableList<FriendsListItem> = mutableListOf()
    /**
     * An empty keyword means normal mode; it drives name highlighting and the `isSearch` flag.
     */
    private var searchKeyword = ""
    private var selectedListener: OnSelectedListener? = null

    fun setData(list: List<FriendsListItem>) {
        // A plain load leaves search mode; `addData` keeps the current keyword.
        searchKeyword = ""
        inviteFriendList.clear()
        inviteFriendList.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<FriendsListItem>) {
        // Insertion starts after the old last row, e.g. 20 rows plus 10 new calls
        // `notifyItemRangeInserted(20, 10)`.
        val start = itemCount
        inviteFriendList.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    /**
     * Returns the backing list itself, so later selection changes show through this reference.
     */
    fun getSelectedList(): List<FriendsListItem> = selectedFriendList

    fun setSearchResult(list: List<FriendsListItem>, keyword: String) {
        searchKeyword = keyword
        inviteFriendList.clear()
        inviteFriendList.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnSelectedChangeListener(listener: OnSelectedListener) {
        selectedListener = listener
    }

    fun unselectFriend(friend: FriendsListItem) {
        // Removes the first equal entry and does nothing if it is absent; the full refresh redraws
        // every checkmark.
        selectedFriendList.remove(friend)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): PortraitInviteVH =
        PortraitInviteVH(
            LayoutInflater.from(container.context)
                .inflate(R.layout.relation_lite_item_portrait_invite_list, container, false)
        )

    override fun getItemCount(): Int = inviteFriendList.size

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: PortraitInviteVH, position: Int) {
        val friend = inviteFriendList[position]
        Picasso.with(holder.itemView.context)
            .load(friend.user.avatar)
            .transform(CircleTransform())
            .into(holder.avatar)
        // With keyword "ann", alias "Annie" shows the alias; alias "Bob" with name "Joanna" shows
        // the name; otherwise `getName()` is used, and the match ignores case.
        holder.name.text =
            if (searchKeyword.isNotEmpty() && friend.user.alias.contains(searchKeyword, true)) {
                friend.user.alias
            } else if (searchKeyword.isNotEmpty() && friend.user.name.contains(searchKeyword, true)) {
                friend.user.name
            } else {
                friend.getName()
            }
        // Checkmark state is recomputed on every bind because recycled holders keep the previous
        // row's state.
        holder.inviteSelect.isSelected = selectedFriendList.contains(friend)
        holder.inviteSelect.invalidate()
        // Label type 1 shows the gaming icon, type 2 the online icon, and any other value hides
        // the status row.
        when (friend.activityStatus.label.type) {
            1 -> {
                holder.gameStatusContainer.visible()
                holder.gameStatusText.text = friend.activityStatus.label.text
                holder.gamingIcon.visible()
                holder.onlineIcon.gone()
            }
            2 -> {
                holder.gameStatusContainer.visible()
                holder.gameStatusText.text = friend.activityStatus.label.text
                holder.gamingIcon.gone()
                holder.onlineIcon.visible()
            }
            else -> {
                holder.gameStatusContainer.gone()
            }
        }

        // The listener captures this bind's friend; rebinding the holder replaces it.
        holder.itemView.setDebounceClickListener {
            // At most 9 friends can be selected
            if (selectedFriendList.size >= 9 && !holder.inviteSelect.isSelected) {
                "最多选择9位好友".showToast()
                return@setDebounceClickListener
            }
            // The view state is flipped first, and the list and listener follow the new state.
            holder.inviteSelect.isSelected = !holder.inviteSelect.isSelected
            holder.inviteSelect.invalidate()
            if (holder.inviteSelect.isSelected) {
                selectedFriendList.add(friend)
                selectedListener?.onSelected(
                    selectedFriend = friend,
                    isSearch = searchKeyword.isNotEmpty()
                )
            } else {
                selectedFriendList.remove(friend)
                // `isEmpty` is read after removal, so deselecting the last friend reports true.
                selectedListener?.onUnselected(
                    unselectedFriend = friend,
                    isEmpty = selectedFriendList.isEmpty(),
                    isSearch = searchKeyword.isNotEmpty()
                )
            }
        }
    }
}
