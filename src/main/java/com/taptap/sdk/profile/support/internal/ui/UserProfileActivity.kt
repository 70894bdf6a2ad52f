/*
 * Hosts a user profile fragment in an activity and closes the activity when a press lands outside
 * the fragment's area. createIntent turns the arguments into a JSON extra. onCreate decodes that
 * extra and adds the fragment only on first creation, so a recreated activity does not add a
 * second one. dispatchTouchEvent checks each press against the container's screen bounds. After an
 * outside press finishes the activity, a flag swallows the rest of that gesture until the next
 * press, release or cancel clears it.
 */
package com.taptap.sdk.profile.support.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.invisible
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.profile.support.R
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class UserProfileActivity : Activity() {
    private val landscapeClose by lazy { findViewById<ImageView>(R.id.profile_landscape_close) }
    private val portraitClose by lazy { findViewById<ImageView>(R.id.profile_portrait_close) }
    private val fragmentContainer by lazy { findViewById<ViewGroup>(R.id.support_profile_fragment_container) }
    private val fragmentRoot by lazy { findViewById<ViewGroup>(R.id.support_profile_fragment_root) }
    /**
     * Set only when onCreate adds the fragment itself, and cleared in onDestroy.
     */
    private var userProfileFragment: UserProfileFragment? = null
    /**
     * Stays true from an outside ACTION_DOWN until that gesture's UP or CANCEL, so its MOVE events
     * are swallowed too.
     */
    private var shouldConsumeTouch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.support_activity_user_profile)
        // Skipped on recreation, where the fragment comes back under TAG and userProfileFragment
        // stays null.
        if (savedInstanceState == null) {
            intent.getStringExtra(EXTRA_ARGUMENTS)?.let {
                val arguments: UserProfileDialogArguments = TapJson.json.decodeFromString(it)
                val fragment = UserProfileFragment.newInstance(arguments)
                fragmentManager.beginTransaction().replace(
                    fragmentContainer.id, fragment, TAG
                ).commit()
                userProfileFragment = fragment
            }
        }

        // Close buttons appear one second after launch or recreation, and only the one matching
        // the current orientation is shown.
        window.decorView.postDelayed({
            if (isLandscape()) {
                landscapeClose.visible()
                portraitClose.invisible()
            } else {
                landscapeClose.invisible()
                portraitClose.visible()
            }
        }, 1000)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            var intercept = false
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    shouldConsumeTouch = false
                    //获取新的 display 控件位置信息
                    val topLeft = intArrayOf(0, 0)
                    fragmentContainer.getLocationOnScreen(topLeft)
                    val top = topLeft[1]
                    val left = topLeft[0]
                    val bottom = fragmentContainer.height + top
                    val right = fragmentContainer.width + left

                    //获取新的 root 控件位置信息
                    val rootTopLeft = intArrayOf(0, 0)
                    fragmentRoot.getLocationOnScreen(rootTopLeft)
                    // The root's screen offset is added so the event lines up with the container's
                    // screen bounds; for example, a root at y=50 and a touch at y=20 give
                    // rootY=70.
                    val rootX = rootTopLeft[0] + ev.x.toInt()
                    val rootY = rootTopLeft[1] + ev.y.toInt()

                    // Edges count as inside: a container at left=100 with width=200 has right=300,
                    // so rootX=300 keeps the screen open but 301 closes it.
                    intercept = rootX < left || rootX > right || rootY < top || rootY > bottom
                    if (intercept) {
                        shouldConsumeTouch = true
                        finish()
                        return true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    shouldConsumeTouch = false
                }
                else -> {}
            }
            if (shouldConsumeTouch) {
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
        userProfileFragment = null
    }

    companion object {
        const val TAG = "UserProfileFragment"
        const val EXTRA_ARGUMENTS = "extra_com_taptap_sdk_profile_support_user_profile"

        @JvmStatic
        fun createIntent(arguments: UserProfileDialogArguments) = Intent().apply {
            setClass(TapTapKit.context, UserProfileActivity::class.java)
            putExtra(EXTRA_ARGUMENTS, Json.encodeToString(arguments))
        }
    }
}
