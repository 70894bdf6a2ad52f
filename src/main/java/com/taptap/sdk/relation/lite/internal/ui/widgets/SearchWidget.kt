/*
 * A search box built from an EditText, a clear icon and an optional cancel button, which reports
 * to a SearchActionCallback. The widget is its own TextWatcher: each edit forwards the keyword to
 * the callback. An edit also switches between the idle look (search icon inside the field, clear
 * icon hidden) and the typing look (clear icon shown, search icon removed). Gaining focus also
 * removes the search icon, and losing focus puts it back.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.relation.lite.R

internal class SearchWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs), TextWatcher {

    private val searchEdit by lazy {
        findViewById<EditText>(R.id.search_edit)
    }

    private val clearIcon by lazy {
        findViewById<ImageView>(R.id.search_edit_clear_icon)
    }

    private val cancelButton by lazy {
        findViewById<TextView>(R.id.search_cancel)
    }

    /**
     * Bounds must be set here because setCompoundDrawables draws with the drawable's own bounds,
     * unlike the intrinsic-bounds variant. This initializer runs before the init block.
     */
    private val searchIconDrawable: Drawable? =
        context.resources.getDrawable(R.drawable.messenger_search_icon)?.apply {
            if (isLandscape()){
                setBounds(0, 0, toPx(12F), toPx(12F))
            } else {
                setBounds(0, 0, toPx(16F), toPx(16F))
            }

        }

    private val clearIconDrawable: Drawable? =
        context.resources.getDrawable(R.drawable.messenger_edit_close_icon)?.apply {
            if (isLandscape()){
                setBounds(0, 0, toPx(16F), toPx(16F))
            } else {
                setBounds(0, 0, toPx(24F), toPx(24F))
            }
        }

    private var hasFocus = false

    private var actionCallback: SearchActionCallback? = null

    private var enableCancel = false

    init {
        inflate(context, R.layout.relation_lite_layout_widget_search, this)
        searchEdit.addTextChangedListener(this)

        // Clearing the text runs afterTextChanged, which sends onKeywordChange with an empty
        // string; only after that does the callback receive onClearInput.
        clearIcon.background = clearIconDrawable
        clearIcon.setOnClickListener {
            searchEdit.text.clear()
            actionCallback?.onClearInput()
        }

        // Sets the idle look before any text arrives.
        onClearInput()


        if (isLandscape()){
            searchEdit.textSize = 10F
            searchEdit.setBackgroundResource(R.drawable.bg_input_edit_white_landscape)
            searchEdit.height = toPx(20F)
        } else {
            searchEdit.textSize = 14F
            searchEdit.setBackgroundResource(R.drawable.bg_input_edit_gray_portrait)
            searchEdit.height = toPx(32F)
        }

        // On focus, the search icon is removed and the cancel button is shown, but only when
        // cancel is enabled. On blur, the search icon returns even if text remains, and the clear
        // icon keeps whatever state the last edit gave it.
        searchEdit.setOnFocusChangeListener { _, focused ->
            hasFocus = focused
            if (focused) {
                actionCallback?.onStartSearching()
                searchEdit.setCompoundDrawables(null, null, null, null)
                if (enableCancel) {
                    cancelButton.visible()
                }
                return@setOnFocusChangeListener
            }
            searchEdit.setCompoundDrawables(searchIconDrawable, null, null, null)
        }
    }

    /**
     * The order of these calls matters. Clearing the text sends onKeywordChange first, then
     * clearFocus restores the search icon through the focus listener, and onCancelSearch comes
     * last, receiving the field itself.
     */
    fun reset(){
        searchEdit.text.clear()
        searchEdit.clearFocus()
        cancelButton.gone()
        onClearInput()
        actionCallback?.onCancelSearch(searchEdit)
    }

    /**
     * Replaces the orientation-based background that init chose.
     */
    fun setEditBackground(background: Int){
        searchEdit.setBackgroundResource(background)
    }

    fun setActionCallback(callback: SearchActionCallback) {
        actionCallback = callback
    }

    fun clear() {
        searchEdit.text.clear()
        onClearInput()
    }

    /**
     * Passing false only stops later focus changes from showing the button; it sets no click
     * listener.
     */
    fun setEnableCancel(enable: Boolean){
        enableCancel = enable
        if (enable){
            cancelButton.setOnClickListener {
                reset()
            }
        }
    }

    /**
     * An empty field that has focus still counts as searching.
     */
    fun isSearching(): Boolean{
        return searchEdit.text.isNotEmpty() || hasFocus
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val content = s?.toString() ?: ""
        actionCallback?.onKeywordChange(content)
        if (content.isEmpty()) {
            onClearInput()
        } else {
            onSearching()
        }
    }

    private fun onSearching() {
        clearIcon.visible()
        searchEdit.setCompoundDrawables(null, null, null, null)
    }

    private fun onClearInput() {
        clearIcon.gone()
        searchEdit.setCompoundDrawables(searchIconDrawable, null, null, null)
    }

}
