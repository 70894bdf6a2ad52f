/*
 * Provides a base activity that lays content under transparent status and navigation bars, sets
 * the bar icon colour by night mode, and detects the soft keyboard by watching the visible window
 * frame. onCreate runs the immersive setup first. It then reads the content root, the screen
 * height and the system bar heights, which the global layout listener needs to compute keyboard
 * heights, report them to TapRelationLiteInternal and pad the root. On API 30+ an insets listener
 * also pads the decor view from the real insets. onDestroy removes that listener and cancels the
 * main-thread coroutine scope that subclasses use.
 */
package com.taptap.sdk.relation.lite.internal.base

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Base activity for messenger-related activities, providing unified configuration
 * including immersive mode, system bars appearance, and keyboard handling
 */
internal open class BaseMessengerActivity : Activity() {
    /**
     * The SupervisorJob keeps one failed child from cancelling its siblings. The scope is
     * cancelled in onDestroy and never recreated.
     */
    protected val lifecycleScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var rootView: View? = null
    /**
     * This field and navigationBarHeight come from platform dimen resources in onCreate and stay 0
     * when the resource is not found.
     */
    private var statusBarHeight = 0
    private var navigationBarHeight = 0
    private var screenHeight = 0
    /**
     * This is the baseline visible-frame height. It is captured on the first layout pass and never
     * reset afterwards, so every later keyboard difference is measured against that first frame.
     */
    private var rootViewHeight = 0
    private var lastVisibleArea = Rect()
    /**
     * Subclasses can read this flag. It is written on every layout pass and cleared in onDestroy.
     */
    protected var isKeyboardVisible = false
    private var keyboardHeight = 0

    protected val isNightMode: Boolean
        get() {
            // Only the night bits of uiMode are kept, so UI_MODE_NIGHT_NO and
            // UI_MODE_NIGHT_UNDEFINED both count as day.
            val flag = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return flag == Configuration.UI_MODE_NIGHT_YES
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window flags are set before the content root is looked up, so the first layout already
        // happens in the edge-to-edge mode.
        setupImmersiveMode()

        rootView = findViewById(android.R.id.content)
        // This height feeds the 15% keyboard threshold in the layout listener.
        screenHeight = resources.displayMetrics.heightPixels

        // Obtain system bar heights
        val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when no such resource exists, and in that case the height keeps
        // its default of 0.
        if (statusBarHeightId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(statusBarHeightId)
        }

        val navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (navigationBarHeightId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(navigationBarHeightId)
        }

        // This must run after rootView is assigned. Otherwise the safe calls skip it and no
        // listener is ever attached.
        setupKeyboardDetection()
        
        // Setup WindowInsets callback for Android 11+ devices (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setupWindowInsetsCallbackForR()
        }
    }

    /**
     * Setup keyboard detection using ViewTreeObserver
     */
    private fun setupKeyboardDetection() {
        rootView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // A single Rect is reused on every layout pass instead of being allocated each time.
            private val visibleRect = Rect()

            override fun onGlobalLayout() {
                rootView?.getWindowVisibleDisplayFrame(visibleRect)

                // The first pass sets the baseline, which gives a difference of 0 and so reports
                // the keyboard as hidden.
                if (rootViewHeight == 0) {
                    rootViewHeight = visibleRect.height()
                }

                val heightDiff = rootViewHeight - visibleRect.height()
                val wasKeyboardVisible = isKeyboardVisible
                // For example, with screenHeight 2400 the threshold is 360 px. A baseline of 2300
                // and a visible height of 1400 give a difference of 900, so the keyboard counts as
                // visible.
                isKeyboardVisible = heightDiff > screenHeight * 0.15

                if (isKeyboardVisible) {
                    keyboardHeight = heightDiff

                    // Below API 30 the navigation bar height is removed from the difference, and
                    // the result never goes below 0. With a difference of 900 and a nav bar of
                    // 126, keyboardHeight becomes 774.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        keyboardHeight = (keyboardHeight - navigationBarHeight).coerceAtLeast(0)
                    }
                } else {
                    keyboardHeight = 0
                }

                // The first reported value is the raw, unadjusted difference while the keyboard is
                // shown and the navigation bar height while it is hidden. The second value is the
                // adjusted keyboardHeight.
                val height = if (!isKeyboardVisible) {
                    navigationBarHeight
                } else {
                    heightDiff
                }

                // Notify height changes
                TapRelationLiteInternal.notifyKeyboardHeightChange(height, keyboardHeight)

                // Show and hide events fire only when visibility flips relative to the previous
                // pass.
                if (isKeyboardVisible != wasKeyboardVisible) {
                    if (isKeyboardVisible) {
                        TapRelationLiteInternal.notifyKeyboardShow()
                    } else {
                        TapRelationLiteInternal.notifyKeyboardHidden()
                    }
                }

                // Padding is reapplied on every pass: left from the visible frame, top from the
                // status bar, bottom from the navigation bar, and right always 0.
                rootView?.setPadding(
                    visibleRect.left,
                    statusBarHeight,
                    0,
                    navigationBarHeight
                )

                lastVisibleArea.set(visibleRect)
            }
        })
    }

    /**
     * Setup WindowInsets callback for Android 11+ devices (API 30+),
     * applying the system bar insets as padding of the decor view
     */
    private fun setupWindowInsetsCallbackForR() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The insets are returned unconsumed, so child views still receive them after the
            // decor view has been padded.
            window.decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
                val navBarHeight = windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom
                val statusBarHeightInsets = windowInsets.getInsets(WindowInsets.Type.statusBars()).top

                view.setPadding(
                    windowInsets.getInsets(WindowInsets.Type.systemBars()).left,
                    statusBarHeightInsets,
                    windowInsets.getInsets(WindowInsets.Type.systemBars()).right,
                    navBarHeight
                )
                windowInsets
            }
        }
    }

    /**
     * Any exception from the window calls is printed and swallowed, so onCreate continues without
     * immersive mode.
     */
    private fun setupImmersiveMode() {
        try {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                
                // This is posted to the decor view's queue, so it runs after onCreate returns and
                // looks up the insets controller only then.
                window.decorView.post {
                    setSystemBarsAppearance()

                    val insetsController = window.insetsController
                    // Hidden bars reappear briefly when the user swipes from an edge.
                    insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                // This legacy path draws the layout behind both bars while keeping them stable. It
                // then adds the light-icon flags based on night mode.
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

                setLegacySystemBarsAppearance()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setSystemBarsAppearance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val insetsController = window.insetsController
                if (insetsController != null) {
                    if (isNightMode) {
                        // setSystemBarsAppearance changes only the bits in its mask. Passing the
                        // inverted flag with the flag as mask therefore clears it, which gives
                        // light bar icons at night, while the day branch sets it for dark icons.
                        insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS.inv(),
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        )
                        insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS.inv(),
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                        )
                    } else {
                        insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        )
                        insetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setLegacySystemBarsAppearance() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                if (isNightMode) {
                    // This clears or sets only the two light-icon bits and keeps the other flags
                    // already applied in setupImmersiveMode.
                    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
                } else {
                    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Show or hide system bars based on the input parameter
     *
     * @param show Whether to show system bars
     */
    protected fun showSystemBars(show: Boolean) {
        try {
            // On API 30+ the insets controller toggles both bars. A null controller makes the call
            // do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val insetsController = window.insetsController
                if (insetsController != null) {
                    if (show) {
                        insetsController.show(WindowInsets.Type.systemBars())
                    } else {
                        insetsController.hide(WindowInsets.Type.systemBars())
                    }
                }
            } else {
                // Below API 30 the whole systemUiVisibility value is replaced, so any flag not
                // listed here, such as IMMERSIVE_STICKY when showing, is dropped.
                if (show) {
                    val flags = if (isNightMode) {
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    } else {
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }
                    window.decorView.systemUiVisibility = flags
                } else {
                    // Hiding adds the hide-navigation, fullscreen and sticky-immersive flags on
                    // top of the layout flags. The light-icon bits are included only in day mode.
                    val flags = if (isNightMode) {
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    } else {
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }
                    window.decorView.systemUiVisibility = flags
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        
        isKeyboardVisible = false
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // This removes the listener installed in setupWindowInsetsCallbackForR.
            window.decorView.setOnApplyWindowInsetsListener(null)
        }
        // Coroutines still running in lifecycleScope are cancelled here. Any launch after this
        // point does not run.
        lifecycleScope.cancel()
    }

}
