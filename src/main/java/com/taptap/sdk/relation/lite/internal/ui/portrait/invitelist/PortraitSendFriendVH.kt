/*
 * Holds the avatar view of one portrait send-row item, found once by id when the holder is
 * created.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist

import android.view.View
import android.widget.ImageView
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.relation.lite.R

/**
 * One avatar of the portrait send row.
 */
internal class PortraitSendFriendVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatar: ImageView = itemView.findViewById(R.id.portrait_send_list_avatar)
}
