/*
 * Wraps CommonDialog in a DialogFragment that the Builder fills in. The delegate, manager and size
 * go into plain fields, and the string extras go into the arguments bundle. onCreateDialog makes
 * the CommonDialog from these values, and show() goes through the stored manager. A fragment that
 * reaches onCreate without its delegate dismisses itself instead of showing.
 */
package com.taptap.sdk.components.support.dialog

import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.os.Bundle

/**
 * Hosts a CommonDialog so it follows the activity's lifecycle. Built only through Builder; the
 * extras become the fragment arguments and reach the delegate as args.
 */
class CommonDialogFragment : DialogFragment() {

    /**
     * Only Builder.build sets these; as plain fields they are null in an instance the system
     * recreates, unlike the arguments.
     */
    private var delegate: AbstractDelegate? = null
    private var hostManager: FragmentManager? = null
    private var dialogWidth: Int? = null
    private var dialogHeight: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment recreated by the system has lost its delegate and the callbacks it holds, so
        // there is nothing to show.
        if (delegate == null) {
            // Turning showsDialog off stops the fragment from creating and showing a dialog while
            // the dismiss is still pending.
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a delegate, the framework's plain dialog is returned.
        val delegate = this.delegate ?: return super.onCreateDialog(savedInstanceState)
        // A missing arguments bundle becomes an empty one, so the delegate always receives a
        // non-null args.
        return CommonDialog(activity, delegate, arguments ?: Bundle(), dialogWidth, dialogHeight)
    }

    /**
     * Shows through the manager given to the Builder. Without one, nothing is shown.
     */
    fun show() {
        hostManager?.let { show(it, TAG) }
    }

    class Builder(private val fm: FragmentManager?) {
        private var delegate: AbstractDelegate? = null
        private val extras = Bundle()
        private var width: Int? = null
        private var height: Int? = null

        fun setDelegate(delegate: AbstractDelegate): Builder = apply { this.delegate = delegate }

        fun putExtras(key: String, value: String): Builder = apply { extras.putString(key, value) }

        fun setWidth(width: Int): Builder = apply { this.width = width }

        fun setHeight(height: Int): Builder = apply { this.height = height }

        /**
         * Each build makes a new fragment, but the delegate instance is shared rather than copied.
         */
        fun build(): CommonDialogFragment = CommonDialogFragment().also {
            it.delegate = delegate
            it.hostManager = fm
            it.dialogWidth = width
            it.dialogHeight = height
            // The extras are copied, so putExtras calls made after build do not reach a fragment
            // that is already built.
            it.arguments = Bundle(extras)
        }
    }

    companion object {
        private const val TAG = "CommonDialogFragment"
    }
}
