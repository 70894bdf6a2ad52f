/*
 * Draws the profile header: the username text, a background image loaded through Picasso into a
 * custom Target and tinted with the state's average colour, and a circular avatar. The background
 * callbacks run after bind returns, so they read state and the views captured here, and the Target
 * is kept alive on the view's tag. Here state is a public property, unlike the other fields.
 */
package com.taptap.sdk.profile.support.internal.adapter.items

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.taptap.sdk.common.utils.ColorUtils
import com.taptap.sdk.common.utils.addGradientOverlay
import com.taptap.sdk.components.support.widgets.RoundedImageView
import com.taptap.sdk.kit.internal.extensions.applyCircleOutline
import com.taptap.sdk.profile.support.R
import com.taptap.sdk.profile.support.internal.adapter.CustomViewHolder
import com.taptap.sdk.profile.support.internal.adapter.HeaderViewHolder
import com.taptap.sdk.profile.support.internal.ui.UserProfileFragment
import com.taptap.sdk.profile.support.internal.ui.UserProfileState

internal data class HeaderItem(val state: UserProfileState, private val fragment: UserProfileFragment) : UserProfileItem {
    override fun getViewType(): Int = 1

    override fun bind(holder: CustomViewHolder) {
        if (holder !is HeaderViewHolder) {
            return
        }
        // ivBackground and ivAvatar are used without null checks, so the header layout must
        // contain both ids, while the username view is optional.
        val v: View = holder.itemView
        val tvUsername = v.findViewById<TextView?>(R.id.item_user_profile_header_username)
        val ivBackground = v.findViewById<RoundedImageView>(R.id.item_user_profile_header_background)
        val ivAvatar = v.findViewById<ImageView>(R.id.item_user_profile_header_avatar_iv)

        tvUsername?.text = getUsernameText(state)
        ivBackground.setCornerType(RoundedImageView.CORNER_TYPE_TOP)
        Picasso.with(v.context).load(state.backgroundUrl)
            .placeholder(R.drawable.ic_placeholder_user_profile_header)
            .into(object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                    ivBackground.setImageBitmap(bitmap)
                    // The overlay is posted, so it runs on a later main-thread pass after the new
                    // bitmap has been set.
                    ivBackground.post {
                        // Tint the background with its average color, if the server provided one
                        if (state.backgroundAveColor.isNotEmpty()) {
                            try {
                                // For example "0xFF8800" becomes "FF8800" before parsing, and if
                                // ColorUtils throws, the error is logged and the overlay skipped,
                                // leaving the plain bitmap.
                                val color = ColorUtils.parseColor(
                                    state.backgroundAveColor.removePrefix("0x")
                                )
                                ivBackground.addGradientOverlay(color)
                            } catch (e: Exception) {
                                Log.e("UserProfileItem", "添加渐变蒙层失败: ${e.message}")
                            }
                        }
                    }
                }

                override fun onBitmapFailed(errorDrawable: Drawable?) {
                    ivBackground.setImageDrawable(errorDrawable)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    ivBackground.setImageDrawable(placeHolderDrawable)
                }
            }.also {
                // Picasso holds a target only weakly, so the view keeps this one until it is rebound.
                ivBackground.tag = it
            })
        ivAvatar.applyCircleOutline()
        // The avatar load has no placeholder or custom Target, so Picasso sets the image directly
        // on ivAvatar.
        Picasso.with(v.context).load(state.avatarUrl).into(ivAvatar)
    }

    /**
     * Deleted or deactivated accounts show a fixed notice in place of the nickname, and isSelf has
     * no effect here.
     */
    private fun getUsernameText(state: UserProfileState): String =
        if (state.isDeleted || state.isDeactivated) "该账号已注销" else state.nickname
}
