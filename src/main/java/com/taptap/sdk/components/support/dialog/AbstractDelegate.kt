/*
 * Defines the callbacks through which a delegate supplies, prepares, binds and releases the
 * content of a CommonDialog, which owns the view and makes every call.
 */
package com.taptap.sdk.components.support.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

/**
 * Content of a CommonDialog. The dialog calls, in order: onCreateView, onCreateViewHolder, then
 * onBindHolder once the view is its content; onViewDestroyed runs when the dialog is dismissed.
 */
abstract class AbstractDelegate {
    abstract fun onCreateView(inflater: LayoutInflater): View

    /**
     * Optional; the view is not yet the dialog's content here, so only holder lookups belong in
     * this step.
     */
    open fun onCreateViewHolder(holder: CommonDialog.ViewHolder) {}

    /**
     * args holds the extras put through CommonDialogFragment.Builder.putExtras.
     */
    abstract fun onBindHolder(dialog: CommonDialog, holder: CommonDialog.ViewHolder, args: Bundle)

    open fun onViewDestroyed() {}
}
