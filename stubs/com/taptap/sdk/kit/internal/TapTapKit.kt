// Stand-in for the game-services SDK core's kit holder (not the SDK): the application context the modules use.
package com.taptap.sdk.kit.internal

import android.content.Context

object TapTapKit {

    /** Application context, set by the SDK init (or by a test). */
    lateinit var context: Context
}
