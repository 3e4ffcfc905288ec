/*
 * Decides whether a failed billing status load is worth retrying, next to the MAX_ATTEMPTS
 * constant.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.domain.SocialCaptionNetworkSpec
import com.sysatra.feature.socialpublish.service.SocialCaptionError
import java.util.concurrent.CancellationException

object MemoirBillingStatusLoader {
    const val MAX_ATTEMPTS: Int = 2

    fun shouldRetry(error: Throwable, isOnline: Boolean): Boolean =
        when {
            // Cancellation and no-route cases come first so they never retry, even if a later
            // check would match.
            error is CancellationException -> false
            MemoirOfflineSituation.isNoNetworkRoute(error, isOnline) -> false
            // HTTP errors retry only for status codes in the gateway retry set.
            error is SocialCaptionError.Http ->
                error.statusCode in SocialCaptionNetworkSpec.GENERATE_GATEWAY_RETRY_STATUS_CODES
            error is SocialCaptionError.Transport -> true
            else -> {
                // Other errors fall back to case-insensitive message matching; a null message
                // becomes empty and never retries.
                val message = error.message.orEmpty()
                message.contains("timeout", ignoreCase = true)
                    || message.contains("Unable to resolve host", ignoreCase = true)
                    || message.contains("failed to connect", ignoreCase = true)
            }
        }
}
