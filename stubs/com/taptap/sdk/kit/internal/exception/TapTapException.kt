// Stand-in for the game-services SDK core's exception type (not the SDK): a message that is never null, plus an optional code.
package com.taptap.sdk.kit.internal.exception

open class TapTapException(
    override val message: String,
    val code: Int = 0,
    cause: Throwable? = null
) : Exception(message, cause)
