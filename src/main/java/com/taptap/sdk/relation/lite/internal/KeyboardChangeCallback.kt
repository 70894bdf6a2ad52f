/*
 * Reports keyboard changes to messenger screens; the height callback gives both the total bottom
 * height and the keyboard's own height.
 */
package com.taptap.sdk.relation.lite.internal

/**
 * Keyboard events of the messenger activities. Listeners override only what they need.
 */
internal interface KeyboardChangeCallback {
    fun onKeyboardShow() {}

    fun onKeyboardHidden() {}

    fun onKeyboardHeightChanged(totalBottomHeight: Int, keyboardHeight: Int) {}
}
