/*
 * Hosts the portrait invite flow: it locks the screen to portrait, inflates the container layout
 * and, on first creation only, adds the invite-list fragment for the team id passed in the intent.
 * On resume and on configuration changes it reapplies `showSystemBars(false)`. Leaving plays a
 * bottom slide animation, and Back pops the fragment back stack before closing the activity.
 */
package com.taptap.sdk.relation.lite.internal.ui.portrait

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerActivity
import com.taptap.sdk.relation.lite.internal.ui.portrait.invitelist.PortraitInviteListFragment

internal class PortraitMessengerActivity : BaseMessengerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.relation_lite_activity_portrait_relation)
        // Resize mode shrinks the window when the keyboard opens, so the fragment's content stays
        // visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // On recreation the fragment manager restores the page itself.
        if (savedInstanceState == null) initPage()
    }

    override fun onResume() {
        super.onResume()
        // Portrait is requested again here as well as in `onCreate`.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        showSystemBars(false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        showSystemBars(false)
    }

    private fun initPage() {
        // A missing extras bundle or key gives an empty team id rather than null.
        val teamId = intent.extras?.getString("KEY_TEAM_ID", "") ?: ""
        val initPage = PortraitInviteListFragment.newInstance(teamId)

        fragmentManager.beginTransaction().apply {
            // `commitAllowingStateLoss` does not throw if state has already been saved.
            add(R.id.portrait_messenger_fragment_container, initPage, "init_page")
            show(initPage)
        }.commitAllowingStateLoss()
    }

    override fun finish() {
        // The transition override is applied after `super.finish()`, so it sets the exit
        // animation.
        super.finish()
        overridePendingTransition(
            R.anim.anim_portrait_slide_enter_bottom_top,
            R.anim.anim_portrait_slide_exit_top_bottom
        )
    }

    override fun onBackPressed() {
        fragmentManager.apply {
            // Fragments pushed onto the back stack are popped one per Back press; only with an
            // empty stack does the activity itself close.
            if (backStackEntryCount > 0) {
                popBackStack()
            } else {
                super.onBackPressed()
            }
        }
    }
}
