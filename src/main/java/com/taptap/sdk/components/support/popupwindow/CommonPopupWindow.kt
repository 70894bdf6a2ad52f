/*
 * Builds a PopupWindow whose content and data binding come from a delegate. Builder setters copy
 * values into Params, and build hands the builder to the secondary constructor, which unpacks
 * Params and runs initialize. initialize has the delegate inflate a view, wraps it in a
 * ViewHolder, lets the delegate set the holder up, applies the window settings, then has the
 * delegate bind the holder. The ViewHolder keeps child views by id so that repeated edits to one
 * id search the tree only once.
 */
package com.taptap.sdk.components.support.popupwindow

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

class CommonPopupWindow private constructor(
    private val context: Context,
    private val delegate: AbstractDelegate,
    private val windowHeight: Int?,
    private val windowWidth: Int?,
    private val outsideTouchable: Boolean = true,
    private val touchable: Boolean = true,
    private val focusable: Boolean = true,

    ) : PopupWindow() {
    /**
     * checkNotNull throws IllegalStateException when setDelegate was never called. Builder has no
     * setters for the three touch and focus flags, so they always keep the Params default of true.
     */
    constructor(builder: Builder) : this(
        checkNotNull(builder.context),
        checkNotNull(builder.params.delegate),
        builder.params.height,
        builder.params.width,
        builder.params.outsideTouchable,
        builder.params.touchable,
        builder.params.focusable
    ) {
        initialize()
    }

    private fun initialize() {
        this@CommonPopupWindow.apply {
            // onCreateHolder runs before the window settings below and onBindHolder runs after
            // them, so binding code sees the final size and flags.
            val holder = run {
                val inflater = LayoutInflater.from(context)
                val view = delegate.onCreateView(inflater)
                val holder = ViewHolder(view)
                delegate.onCreateHolder(holder)
                holder
            }
            this.contentView = holder.containerView
            // When a size is null, the PopupWindow's current width or height stays as it is.
            windowWidth?.let { this.width = it }
            windowHeight?.let { this.height = it }
            this.isOutsideTouchable = outsideTouchable
            // With a transparent background, only what the content view draws itself is visible.
            this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.isFocusable = focusable
            this.isTouchable = touchable
            delegate.onBindHolder(holder)
        }
    }

    class Builder(internal val context: Context) {
        internal var params = Params()

        /**
         * Each setter replaces params with a new copy, so a Params read earlier does not change
         * when later setters are called.
         */
        fun setWidth(width: Int): Builder = apply { params = params.copy(width = width) }
        fun setHeight(height: Int): Builder = apply { params = params.copy(height = height) }
        fun setDelegate(delegate: AbstractDelegate): Builder =
            apply { params = params.copy(delegate = delegate) }

        fun build(): CommonPopupWindow = CommonPopupWindow(this)
    }

    data class Params(
        val view: View? = null,
        val width: Int? = null,
        val height: Int? = null,
        val outsideTouchable: Boolean = true,
        val touchable: Boolean = true,
        val focusable: Boolean = true,
        val delegate: AbstractDelegate? = null,

        ) {
    }

    open class ViewHolder(
        val containerView: View
    ) {
        private val viewArray = SparseArray<View>()

        // Looks the view up once and caches it by id
        @Suppress("UNCHECKED_CAST")
        fun <T> getView(id: Int): T {
            // A view found here is stored on first request, and later calls with the same id
            // return it without calling findViewById again.
            if (viewArray.get(id) == null) viewArray.put(id, containerView.findViewById<View>(id))
            return viewArray.get(id) as T
        }

        fun setText(id: Int, text: CharSequence) {
            getView<TextView>(id).text = text
        }

        fun setImageResource(id: Int, resId: Int) {
            getView<ImageView>(id).setImageResource(resId)
        }

        fun visible(id: Int, predicate: () -> Boolean) {
            // A false predicate uses GONE rather than INVISIBLE, so the view also gives up its
            // space in the layout.
            getView<View>(id).apply { visibility = if (predicate()) View.VISIBLE else View.GONE }
        }

        fun context(): Context {
            return containerView.context
        }
    }
}
