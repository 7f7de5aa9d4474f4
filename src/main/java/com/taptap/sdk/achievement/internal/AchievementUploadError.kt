package com.taptap.sdk.achievement.internal

import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.TapNetworkException

/**
 * Whether the error is a failure and needs to be retried.
 */
internal fun TapNetworkException.isRetryableAchievementUpload(): Boolean {
    return when (err.code) {
        429 -> true
        in 500..599 -> true
        else -> when (err.apiErr) {
            ApiErr.ERROR_SERVER_ERROR, ApiErr.INVALID_TIME -> true
            // A JSON parse error is retryable only when the HTTP status was 2xx, e.g. a 200 with
            // an unreadable body.
            ApiErr.JSON_PARSE_ERROR -> err.code in 200..299
            else -> false
        }
    }
}
