// Stand-in for the game-services SDK core's server-error exception (not the SDK).
package com.taptap.sdk.common.network.throwable

import kotlinx.serialization.Serializable

/** The error body of a failed call: `{"code":…,"msg":"…"}`. */
@Serializable
data class TapNetworkError(
    val code: Int = 0,
    val msg: String = ""
)

/** A call the server answered with an error. [httpStatus] is the HTTP status (0 when not known). */
class TapNetworkException(
    val err: TapNetworkError,
    val httpStatus: Int = 0
) : Exception(err.msg)
