// Stand-in for the game-services SDK core's server-corrected clock (not the SDK): the device clock.
package com.taptap.sdk.kit.internal.time

object TapTime {

    val currentTimeInMillis: Long
        get() = System.currentTimeMillis()
}
