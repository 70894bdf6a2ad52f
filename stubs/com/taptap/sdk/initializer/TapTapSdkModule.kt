// Stand-in for the game-services SDK core's module hook (not the SDK): what a module runs when the SDK inits.
package com.taptap.sdk.initializer

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions

fun interface TapTapSdkModule {

    /** Called on each [TapTapSdk.init], after the core services are registered. */
    fun onSdkInit(context: Context, options: TapTapSdkOptions)
}
