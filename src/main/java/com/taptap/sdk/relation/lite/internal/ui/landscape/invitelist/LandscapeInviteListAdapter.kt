/*
 * Shows the landscape invite list, with an avatar, a name and an optional activity label on each
 * row, and lets the user select up to 9 friends. The selection lives in selectedFriendList, not in
 * the rows, and is reported to OnSelectedListener on each tap. setData and setSearchData replace
 * the rows, and the search keyword they set decides which name a row shows. The keyword also sets
 * the search flag passed to the listener.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import android.view.LayoutInflater
import android.view.ViewGroup

import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.visible
import com.squareup.picasso.Picasso
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.extensions.getName
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform

@Suppress("CHINESE_IN_CODE")
internal class LandscapeInviteListAdapter : RecyclerView.Adapter<LandscapeInviteVH>() {

    private val inviteFriendList: MutableList<FriendsListItem> = mutableListOf()
    /**
     * setData and setSearchData do not clear this list, so selections persist across searches.
     * Items are matched by equality through contains and remove.
     */
    private val selectedFriendList: MutableList<FriendsListItem> = mutableListOf()
    private var selectedListener: OnSelectedListener? = null
    /**
     * An empty value means the list is not in search mode.
     */
    private var searchKeyword: String = ""

    fun setData(list: List<FriendsListItem>) {
        searchKeyword = ""
        inviteFriendList.clear()
        inviteFriendList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Adds the rows after the current ones, unlike setData, and keeps the current searchKeyword.
     */
    fun addData(list: List<FriendsListItem>) {
        // The old size is the first new index. For example, 20 rows plus 10 added notifies
        // positions 20 to 29.
        val start = itemCount
        inviteFriendList.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun setSearchData(list: List<FriendsListItem>, keyword: String) {
        searchKeyword = keyword
        inviteFriendList.clear()
        inviteFriendList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list, so later taps show up in what the caller holds.
     */
    fun getSelectedList(): List<FriendsListItem> = selectedFriendList

    fun setOnSelectedChangeListener(listener: OnSelectedListener) {
        this.selectedListener = listener
    }

    /**
     * Rebinds the row so its checkbox state is read again from the updated selection.
     */
    fun unselectFriend(friend: FriendsListItem) {
        selectedFriendList.remove(friend)
        notifyItemChanged(inviteFriendList.indexOf(friend), Unit)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeInviteVH {
        return LandscapeInviteVH(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.relation_lite_item_landscape_invite_list,
                    parent,
                    false
                )
        )
    }

    override fun getItemCount(): Int {
        return inviteFriendList.size
    }

    override fun onBindViewHolder(holder: LandscapeInviteVH, position: Int) {
        val model = inviteFriendList[position]
        Picasso.with(holder.itemView.context)
            .load(model.user.avatar)
            .transform(CircleTransform())
            .into(holder.avatar)
        // A case-insensitive match on the alias wins, then one on the name, and otherwise getName
        // is used. For example, with keyword "to" and alias "Tom", the row shows "Tom".
        if (searchKeyword.isNotEmpty() && model.user.alias.contains(searchKeyword, true)) {
            holder.name.text = model.user.alias
        }else if (searchKeyword.isNotEmpty() && model.user.name.contains(searchKeyword, true)){
            holder.name.text = model.user.name
        }else{
            holder.name.text = model.getName()
        }
        // Selection is read from the list on every bind because view holders are recycled.
        holder.inviteSelect.isSelected = selectedFriendList.contains(model)
        holder.inviteSelect.invalidate()
        // Label type 1 shows the gaming icon and type 2 shows the online icon. Any other type
        // hides the whole status container.
        when (model.activityStatus.label.type) {
            1 -> {
                holder.gameStatusContainer.visible()
                holder.gameStatusText.text = model.activityStatus.label.text
                holder.gamingIcon.visible()
                holder.onlineIcon.gone()
            }
            2 -> {
                holder.gameStatusContainer.visible()
                holder.gameStatusText.text = model.activityStatus.label.text
                holder.gamingIcon.gone()
                holder.onlineIcon.visible()
            }
            else -> {
                holder.gameStatusContainer.gone()
            }
        }
        holder.itemView.setDebounceClickListener {
            // At 9 selections, tapping an unselected row only shows a toast. Tapping a selected
            // row still deselects it.
            if (selectedFriendList.size >= 9 && !holder.inviteSelect.isSelected) {
                showToast("最多选择9位好友")
                return@setDebounceClickListener
            }
            // The view's new state decides whether the model is added to or removed from the
            // selection.
            holder.inviteSelect.isSelected = !holder.inviteSelect.isSelected
            holder.inviteSelect.invalidate()
            if (holder.inviteSelect.isSelected) {
                selectedFriendList.add(model)
                // The second argument is always false on select. On unselect it is true when the
                // last selection was removed. The third argument says whether a search is active.
                selectedListener?.onSelected(model, false, searchKeyword.isNotEmpty())
            } else {
                selectedFriendList.remove(model)
                selectedListener?.onUnselected(model, selectedFriendList.isEmpty(), searchKeyword.isNotEmpty())
            }
        }
    }
}
