/*
 * Hosts a transparent, fullscreen dialog-style screen that shows either an invite list or a user
 * profile fragment, chosen from intent extras. onCreate hides the system bars both before and
 * after super.onCreate, inflates the layout and shrinks the container to a fixed-width box. For
 * the team invite list it then stretches the container to the screen height minus the system bars.
 * Bar hiding and this height recalculation run again on window focus and on inset or system UI
 * visibility changes. A lifecycleScope coroutine collects showUserProfileTips to show or hide a
 * tips bubble, which stays hidden once tapped because the dismissal is saved in KVUtil.
 */
package com.taptap.sdk.relation.lite.internal

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.kit.internal.utils.getScreenHeight
import com.taptap.sdk.relation.lite.R
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerActivity
import com.taptap.sdk.relation.lite.internal.base.BaseMessengerFragment
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.ui.landscape.invitelist.LandscapeInviteListFragment
import com.taptap.sdk.relation.lite.internal.ui.user.RelationLiteUserProfileLandscapeFragment
import com.taptap.sdk.relation.lite.internal.ui.user.RelationLiteUserProfilePortraitFragment
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class RelationDialogActivity : BaseMessengerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags and the transparent background are set before super.onCreate, so the
        // window never starts with an opaque background or visible bars.
        applyFullscreenBeforeCreate()
        
        super.onCreate(savedInstanceState)
        
        setupFullScreen()

        setContentView(R.layout.relation_lite_activity_landscape_dialog)

        // This must follow setContentView, because findViewById returns null before the layout is
        // inflated and the adjustment would then be skipped silently.
        adjustLayoutForFullScreen()

        // Without this listener, bars reappearing after a swipe would leave the container sized
        // for the old insets.
        setupSystemBarChangeListener()

        // 1: invite list for a team, 2: user profile, anything else: invite list without a team
        val targetPage = intent.extras?.getInt("KEY_TARGET_PAGE", TapRelationLiteInternal.PAGE_INVITE_LIST)
        // With no extras at all, targetPage is null, matches neither branch and falls through to
        // the team-less invite list.
        val fragment: BaseMessengerFragment = when (targetPage) {
            TapRelationLiteInternal.PAGE_INVITE_LIST -> {
                val teamId = intent.extras?.getString("KEY_TEAM_ID", "") ?: ""
                val container = findViewById<FrameLayout>(R.id.landscape_dialog_container)
                // This runs after adjustLayoutForFullScreen set WRAP_CONTENT and overrides it. For
                // example, a 1080 px screen with a 63 px status bar and a visible 126 px
                // navigation bar gives 1080 - 63 - 126 = 891.
                container?.let { frame ->
                    val lp = frame.layoutParams
                    val systemBarHeight = getSystemBarHeight()
                    lp.height = getScreenHeight(this) - systemBarHeight
                    frame.layoutParams = lp
                }
                LandscapeInviteListFragment.newInstance(teamId)
            }
            TapRelationLiteInternal.PAGE_USER_PROFILE -> {
                val openId = intent.extras?.getString("KEY_OPEN_ID", "") ?: ""
                val unionId = intent.extras?.getString("KEY_UNION_ID", "") ?: ""
                // Orientation is checked only here, so the profile layout is fixed by the
                // orientation at creation time.
                if (isLandscape()) RelationLiteUserProfileLandscapeFragment.newInstance(openId, unionId) else RelationLiteUserProfilePortraitFragment.newInstance(openId, unionId)
            }
            else -> {
                LandscapeInviteListFragment.newInstance()
            }
        }

        // commitAllowingStateLoss does not throw if the state is already saved. In that case the
        // transaction can be lost when the activity is restored. On recreation the fragment
        // manager restores the fragment itself, so it is added only on a first launch.
        if (savedInstanceState == null) fragmentManager.beginTransaction()
            .add(R.id.landscape_dialog_container, fragment, "invite_list")
            .show(fragment)
            .commitAllowingStateLoss()

        // The tips observer starts after the fragment transaction is committed and is cancelled
        // with the lifecycle scope.
        registerObservers()
    }

    private fun applyFullscreenBeforeCreate() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window.setBackgroundDrawableResource(android.R.color.transparent)

        // On R and later the newer API in setupFullScreen covers this, so only older versions get
        // the legacy flags here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }

    /**
     * Called from onCreate and on every focus gain, so the bars are hidden again after a dialog or
     * another window takes focus.
     */
    private fun setupFullScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Swiping shows the bars only temporarily; afterwards they hide again without the
                // code running.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            val uiOptions = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = uiOptions
        }
    }

    /**
     * Clears the vertical margins and sets a WRAP_CONTENT height with a width of 300f.toPx(). Only
     * the team invite list later replaces this height.
     */
    private fun adjustLayoutForFullScreen() {
        val container = findViewById<FrameLayout>(R.id.landscape_dialog_container)
        container?.let {
            val layoutParams = it.layoutParams
            // Margins are cleared only when the parent's params type supports margins; width and
            // height are set in every case.
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = 0
            }
            it.layoutParams = layoutParams.apply {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                width = 300f.toPx()
            }
        }
    }

    private fun registerObservers() {
        lifecycleScope.launch {
            // collectLatest cancels the handling of an older value when a newer one arrives; false
            // hides both the arrow and the bubble.
            RelationLiteDataStore.showUserProfileTips.collectLatest { shouldShow ->
                if (shouldShow) {
                    showProfileTips()
                } else {
                    // The arrow is hidden only when the bubble container exists in the inflated
                    // layout.
                    val container = findViewById<ViewGroup>(R.id.user_profile_tips_container)
                    container?.let {
                        val arrow = findViewById<View>(R.id.user_profile_tips_arrow)
                        arrow?.gone()
                        it.gone()
                    }
                }
            }
        }
    }

    private fun showProfileTips() {
        val container = findViewById<ViewGroup>(R.id.user_profile_tips_container) ?: return
        // Any stored value above 0 means the bubble was already dismissed, so a true emission
        // hides it instead of showing it.
        val shownCount = KVUtil.getInt("KEY_USER_PROFILE_TIPS_SHOWN", 0)
        if (shownCount > 0) {
            val arrow = findViewById<View>(R.id.user_profile_tips_arrow)
            arrow?.gone()
            container.gone()
            return
        }
        val arrow = findViewById<View>(R.id.user_profile_tips_arrow)
        arrow?.visible()
        container.visible()
        // Tapping the bubble hides it and stores 1, so every later true emission hides it at once.
        container.setOnClickListener {
            val arrowView = findViewById<View>(R.id.user_profile_tips_arrow)
            arrowView?.gone()
            container.gone()
            KVUtil.putInt("KEY_USER_PROFILE_TIPS_SHOWN", 1)
        }
    }

    private fun setupSystemBarChangeListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The insets are returned unchanged; the listener only triggers the height update.
            window.decorView.setOnApplyWindowInsetsListener { _, windowInsets ->
                updateContainerHeight()
                windowInsets
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.setOnSystemUiVisibilityChangeListener { _ ->
                updateContainerHeight()
            }
        }
    }

    private fun updateContainerHeight() {
        // Only the team invite list (page 1) fills the height; other pages keep WRAP_CONTENT.
        if (intent.extras?.getInt("KEY_TARGET_PAGE", TapRelationLiteInternal.PAGE_INVITE_LIST) != TapRelationLiteInternal.PAGE_INVITE_LIST) return
        val container = findViewById<FrameLayout>(R.id.landscape_dialog_container)
        container?.let { frame ->
            val lp = frame.layoutParams
            val systemBarHeight = getSystemBarHeight()
            // This repeats the onCreate calculation with the current bar visibility, so hiding or
            // showing the navigation bar changes the height by its size.
            lp.height = getScreenHeight(this) - systemBarHeight
            frame.layoutParams = lp
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Focus regain reapplies both steps, because the system can restore the bars while the
            // window is unfocused.
            setupFullScreen()
            updateContainerHeight()
        }
    }

    private fun getSystemBarHeight(): Int {
        val statusBarHeight = getStatusBarHeight()
        val navigationBarHeight = getNavigationBarHeight()

        val isNavigationBarVisible = isNavigationBarVisible()

        // The status bar height is always subtracted, even when the bar is hidden; the navigation
        // bar is subtracted only while it is visible.
        return if (isNavigationBarVisible) {
            statusBarHeight + navigationBarHeight
        } else {
            statusBarHeight
        }
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // The platform dimension is looked up by name; if it is not found, the result stays 0 and
        // nothing is subtracted.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun getNavigationBarHeight(): Int {
        var result = 0
        // This is the configured bar size, returned whether or not the bar is currently shown.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun isNavigationBarVisible(): Boolean {
        val decorView = window.decorView
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The controller is used only as a non-null check. Without it, or before the root
            // insets exist, the bar is reported hidden.
            window.insetsController?.let {
                window.decorView.rootWindowInsets?.isVisible(WindowInsets.Type.navigationBars())
            } ?: false
        } else {
            // On older versions the bar counts as visible unless the hide-navigation flag is set
            // in the current system UI visibility.
            @Suppress("DEPRECATION")
            val flags = decorView.systemUiVisibility
            (flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
        }
    }
}
