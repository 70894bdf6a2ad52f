/*
 * Empty-state panel for the relation lists. It inflates its own layout, sizes the icon and texts
 * by orientation, and fills the texts according to a numeric tips type. show and hide switch
 * visibility through the isShowing flag. While the type is 1, both show and onResume report a view
 * event to RelationLiteTracker. For type 1, the button logs a click and then opens TapTap, passing
 * the same session id to both.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.relation.lite.internal.RelationLiteTracker
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import com.taptap.sdk.relation.lite.internal.extensions.goTapTap
import com.taptap.sdk.relation.lite.R

internal class EmptyTipsView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {

    /**
     * Tracks show and hide calls rather than the real visibility, so hide does nothing until show
     * has run at least once.
     */
    private var isShowing = false

    /**
     * Lazy so that the lookup runs only after inflate in init, which is where these properties are
     * first touched.
     */
    private val tipsIcon by lazy {
        findViewById<ImageView>(R.id.empty_tips_icon)
    }

    private val tipsTitle by lazy {
        findViewById<TextView>(R.id.empty_tips_title)
    }

    private val tipsContent by lazy {
        findViewById<TextView>(R.id.empty_tips_content)
    }

    private val goTapButton by lazy {
        findViewById<TextView>(R.id.empty_tips_go_tap_button)
    }

    /**
     * Defaults to 1, so show logs the view event even before setTipsType is called. Until then the
     * texts stay as the inflated layout defines them.
     */
    private var currentTipsType = 1

    init {
        inflate(context, R.layout.relation_lite_view_empty_tips, this)
        // Sizes are chosen once, when the view is built, and nothing here reads the orientation
        // again later.
        if (isLandscape()) {
            // 横屏
            tipsIcon.layoutParams = tipsIcon.layoutParams.apply {
                width = toPx(100F)
                height = toPx(80F)
            }
            tipsTitle.textSize = 14F
            tipsContent.textSize = 10F
            goTapButton.textSize = 12F
        } else {
            // 竖屏
            tipsIcon.layoutParams = tipsIcon.layoutParams.apply {
                width = toPx(200F)
                height = toPx(160F)
            }
            tipsTitle.textSize = 16F
            tipsContent.textSize = 14F
            goTapButton.textSize = 14F
        }
    }

    fun onResume() {
        // Checks the View's own visibility rather than isShowing, so it also logs when the view
        // was made visible without show.
        if (visibility == VISIBLE && currentTipsType == 1) {
            RelationLiteTracker.view(
                page = "friend_and_message_list",
                objectType = "add_friends"
            )
        }
    }

    fun show() {
        if (isShowing) {
            return
        }
        isShowing = true
        visible()
        if (currentTipsType == 1) {
            RelationLiteTracker.view(
                page = "friend_and_message_list",
                objectType = "add_friends"
            )
        }
    }

    fun hide() {
        if (!isShowing) {
            return
        }
        isShowing = false
        gone()
    }

    /**
     * Any value other than 1, 2 or 3 only updates currentTipsType and leaves the texts and
     * visibility unchanged. Type 1 must make the title and button visible again, because types 2
     * and 3 hide them.
     */
    fun setTipsType(type: Int) {
        currentTipsType = type
        when (type) {
            1 -> {
                tipsContent.text = "在 TapTap 互相关注即可成为好友。"
                tipsTitle.text = "你还没有好友"
                goTapButton.text = "去 TapTap 加好友"
                tipsTitle.visible()
                goTapButton.visible()
                goTapButton.setOnClickListener {
                    // The click event and the TapTap launch share one session id, which ties the
                    // two together.
                    val sessionId = generateSessionId()
                    RelationLiteTracker.click(
                        page = "friend_and_message_list",
                        objectType = "add_friends",
                        extraMap = mutableMapOf(
                            "session_id" to sessionId
                        )
                    )
                    goTapTap(
                        targetUri = TapRelationLiteInternal.goTapAddFriendUri,
                        sessionId = sessionId
                    )
                }
            }
            2 -> {
                tipsTitle.gone()
                goTapButton.gone()
                tipsContent.text = "没有找到相关用户"
            }
            3 -> {
                tipsTitle.gone()
                goTapButton.gone()
                tipsContent.text = "还没有好友申请"
            }
        }
    }
}
