/*
 * Defines the content callbacks of a CommonPopupWindow; unlike the dialog delegate, binding
 * receives only the holder, with no window reference or arguments, and no teardown callback
 * exists.
 */
package com.taptap.sdk.components.support.popupwindow

import android.view.LayoutInflater
import android.view.View

/**
 * Content of a CommonPopupWindow: the window creates the view, lets the delegate prepare the
 * holder, and binds it once the view is the window's content.
 */
abstract class AbstractDelegate {
    abstract fun onCreateView(inflater: LayoutInflater): View

    open fun onCreateHolder(holder: CommonPopupWindow.ViewHolder) {}

    abstract fun onBindHolder(holder: CommonPopupWindow.ViewHolder)
}
