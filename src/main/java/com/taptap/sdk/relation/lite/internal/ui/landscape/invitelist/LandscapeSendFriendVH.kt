/*
 * Holds the avatar view of one landscape send-strip item, found once by id when the holder is
 * created so that binding reuses it.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import android.view.View
import android.widget.ImageView
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.relation.lite.R

/**
 * One avatar of the landscape send strip.
 */
internal class LandscapeSendFriendVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatar: ImageView = itemView.findViewById(R.id.landscape_send_list_avatar)
}
