/*
 * Shows a delegate's view in a plain dialog. onCreate has the delegate build the view and holder,
 * installs the view, removes the window frame, centres the window and applies any fixed size, and
 * then binds. onStop tells the delegate its view is gone, and the args bundle given at
 * construction is exactly what the delegate receives.
 */
package com.taptap.sdk.components.support.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import com.taptap.sdk.components.support.popupwindow.CommonPopupWindow

/**
 * A borderless, centred dialog whose content comes from the delegate. A null width or height keeps
 * the window default.
 */
class CommonDialog(
    context: Context,
    private val delegate: AbstractDelegate,
    private val args: Bundle,
    private val dialogWidth: Int? = null,
    private val dialogHeight: Int? = null,
) : Dialog(context) {

    init {
        // Must come before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * Same order as CommonPopupWindow: the view and holder are made first, then the window is
     * set up, and onBindHolder runs last, once the view is the content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = delegate.onCreateView(layoutInflater)
        val holder = ViewHolder(view)
        delegate.onCreateViewHolder(holder)
        setContentView(view)
        // When the dialog has no window, the background, gravity and size steps are skipped.
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setGravity(Gravity.CENTER)
            // The attributes are edited and then assigned back to the window; the assignment is
            // what makes the new size take effect.
            val attributes = window.attributes
            dialogWidth?.let { attributes.width = it }
            dialogHeight?.let { attributes.height = it }
            window.attributes = attributes
        }
        delegate.onBindHolder(this, holder, args)
    }

    /**
     * A dialog is stopped once per dismiss (hide does not stop it), so the delegate learns here
     * that its view is gone.
     */
    override fun onStop() {
        super.onStop()
        // Runs after the framework's own stop handling, so the delegate releases its resources
        // last.
        delegate.onViewDestroyed()
    }

    /**
     * The popup window's view lookup, cached by id.
     */
    class ViewHolder(containerView: View) : CommonPopupWindow.ViewHolder(containerView)
}
