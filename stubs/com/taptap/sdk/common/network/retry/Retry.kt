// Stand-in for the SDK network module's retry helper.
package com.taptap.sdk.common.network.retry

import com.taptap.sdk.kit.internal.logInfo
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

sealed class RetryStrategy {
    class Fixed(val times: Int, val delayMillis: Long) : RetryStrategy()
}

object RetryUtils {
    /** Runs [block]; a failure is retried [RetryStrategy.Fixed.times] more times, the last one is rethrown. */
    suspend fun <T> retry(strategy: RetryStrategy, block: suspend () -> T): T = when (strategy) {
        is RetryStrategy.Fixed -> {
            repeat(strategy.times) { attempt ->
                try {
                    return block()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logInfo("retry ${attempt + 1}/${strategy.times} after: $e")
                }
                delay(strategy.delayMillis)
            }
            block()
        }
    }
}
