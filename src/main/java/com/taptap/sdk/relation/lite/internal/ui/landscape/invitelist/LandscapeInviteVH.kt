/*
 * Holds the views of one landscape invite row; they are looked up once when the holder is created,
 * so binding reuses them.
 */
package com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.relation.lite.R

/**
 * One friend row of the landscape invite list; inviteSelect shows the check state.
 */
internal class LandscapeInviteVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * If the layout lacks one of these ids, findViewById returns null and construction throws,
     * because the fields are non-null.
     */
    val avatar: ImageView = itemView.findViewById(R.id.landscape_invite_list_avatar)
    val name: TextView = itemView.findViewById(R.id.landscape_invite_list_name)
    val inviteSelect: View = itemView.findViewById(R.id.landscape_invite_list_check)
    val gameStatusContainer: View = itemView.findViewById(R.id.landscape_invite_list_game_status_container)
    val gameStatusText: TextView = itemView.findViewById(R.id.landscape_invite_list_game_status_text)
    /**
     * gamingIcon and onlineIcon are separate views, so binding can show either state.
     */
    val gamingIcon: View = itemView.findViewById(R.id.landscape_invite_list_game_icon)
    val onlineIcon: View = itemView.findViewById(R.id.landscape_invite_list_online_icon)
}
