package com.taptap.sdk.profile.support.internal.adapter

import android.view.View
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView

/**
 * Base holder of the profile list. Items find their views through itemView.
 */
open class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
