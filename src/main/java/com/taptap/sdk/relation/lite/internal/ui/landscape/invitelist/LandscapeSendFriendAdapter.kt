/*
 * Lists the friends chosen for sending, in the order the caller adds them, with only an avatar per
 * row. The caller adds and removes entries with addData and removeData, and each of those redraws
 * the whole list. Tapping a row removes that friend here, then calls the listener's onUnselected
 * with whether the list became empty.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import android.view.LayoutInflater
import android.view.ViewGroup

import com.squareup.picasso.Picasso
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.model.FriendsListItem
import com.taptap.sdk.relation.lite.internal.ui.widgets.CircleTransform

internal class LandscapeSendFriendAdapter : RecyclerView.Adapter<LandscapeSendFriendVH>() {

    private val sendList = mutableListOf<FriendsListItem>()
    /**
     * Only onUnselected is called on this listener in this adapter.
     */
    private var unselectedListener: OnSelectedListener? = null

    fun addData(friend: FriendsListItem) {
        sendList.add(friend)
        notifyDataSetChanged()
    }

    fun removeData(friend: FriendsListItem) {
        sendList.remove(friend)
        notifyDataSetChanged()
    }

    fun setSelectedListener(listener: OnSelectedListener) {
        unselectedListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeSendFriendVH {
        return LandscapeSendFriendVH(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.relation_lite_item_landscape_send_list,
                    parent,
                    false
                )
        )
    }

    override fun getItemCount(): Int {
        return sendList.size
    }

    override fun onBindViewHolder(holder: LandscapeSendFriendVH, position: Int) {
        val model = sendList[position]
        Picasso.with(holder.itemView.context)
            .load(model.user.avatar)
            .transform(CircleTransform())
            .into(holder.avatar)
        // The model is removed before the listener runs, so the empty flag already reflects the
        // removal.
        holder.itemView.setDebounceClickListener {
            sendList.remove(model)
            unselectedListener?.onUnselected(model, sendList.isEmpty())
            notifyItemRemoved(holder.bindingAdapterPosition)
        }
    }

}
