// Stand-in for the game-services SDK core's retry helper (not the SDK): retries transport failures only.
package com.taptap.sdk.common.network.retry

import com.taptap.sdk.common.network.throwable.TapNetworkException
import kotlinx.coroutines.delay
import java.io.IOException

object RetryUtils {

    /**
     * Runs [block], and again after a failure worth retrying (an IOException or a 5xx answer) as long as
     * [strategy] allows. Any other failure, e.g. a 4xx business error, is thrown at once, so a request with
     * side effects is not sent again after the server has refused it.
     */
    suspend fun <T> retry(strategy: RetryStrategy, block: suspend () -> T): T {
        var retry = 0
        while (true) {
            try {
                return block()
            } catch (t: Throwable) {
                if (retry >= strategy.maxRetries || !t.isRetryable()) throw t
                retry++
                delay(strategy.delayMillis(retry))
            }
        }
    }

    private fun Throwable.isRetryable(): Boolean =
        this is IOException || (this is TapNetworkException && httpStatus >= 500)
}
