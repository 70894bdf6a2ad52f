/*
 * Adapter for the strip of friends already picked for sending, kept in step with the invite list
 * by its caller through `addData` and `removeData`. Tapping an avatar removes that friend here,
 * then reports `onUnselected` so the listener can update the other views. Every change triggers a
 * full refresh.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform

@SuppressLint("NotifyDataSetChanged")
internal class PortraitSendFriendAdapter : RecyclerView.Adapter<PortraitSendFriendVH>() {

    /**
     * Entries stay in the order they were added.
     */
    private val sendList: MutableList<FriendsListItem> = mutableListOf()
    private var unselectedListener: OnSelectedListener? = null

    fun addData(friend: FriendsListItem) {
        // The friend is appended without a membership check.
        sendList.add(friend)
        notifyDataSetChanged()
    }

    fun removeData(friend: FriendsListItem) {
        // Removes the first equal entry; nothing changes if it is absent.
        sendList.remove(friend)
        notifyDataSetChanged()
    }

    fun setSelectedListener(listener: OnSelectedListener) {
        unselectedListener = listener
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): PortraitSendFriendVH =
        PortraitSendFriendVH(
            LayoutInflater.from(container.context)
                .inflate(R.layout.relation_lite_item_portrait_send_list, container, false)
        )

    override fun getItemCount(): Int = sendList.size

    override fun onBindViewHolder(holder: PortraitSendFriendVH, position: Int) {
        val friend = sendList[position]

        Picasso.with(holder.itemView.context)
            .load(friend.user.avatar)
            .transform(CircleTransform())
            .into(holder.avatar)

        holder.itemView.setDebounceClickListener {
            // Removal happens before the callback, so `isEmpty` reflects the list after this tap.
            sendList.remove(friend)
            unselectedListener?.onUnselected(
                unselectedFriend = friend,
                isEmpty = sendList.isEmpty()
            )
            // The refresh runs after the listener returns, so any further changes the listener
            // makes are drawn as well.
            notifyDataSetChanged()
        }
    }
}
