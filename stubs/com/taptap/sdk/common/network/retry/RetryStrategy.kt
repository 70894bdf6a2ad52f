// Stand-in for the game-services SDK core's retry policy (not the SDK).
package com.taptap.sdk.common.network.retry

sealed class RetryStrategy {

    /** Retries after the first attempt. */
    abstract val maxRetries: Int

    /** Wait before retry number [retry] (1-based). */
    abstract fun delayMillis(retry: Int): Long

    /** The same wait before every retry. */
    class Fixed(
        override val maxRetries: Int = 2,
        private val intervalMillis: Long = 500L
    ) : RetryStrategy() {
        override fun delayMillis(retry: Int): Long = intervalMillis
    }
}
