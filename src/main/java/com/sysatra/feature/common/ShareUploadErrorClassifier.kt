/*
 * Maps a share-upload failure to an ErrorKind and decides whether that kind is permanent, so
 * callers can stop auto-retrying. classify runs its checks in a fixed order: first the two special
 * 403 cases, then the local export and encrypt exceptions, then stalls and socket-level causes.
 * After that it uses HTTP status codes, taken from ApiException.code or, for other throwables,
 * parsed from text like "HTTP 503" in the message. isPermanent builds on classify. The private
 * helpers walk cause chains with a seen set, so a cyclic cause ends the loop.
 */
package com.sysatra.feature.common

import com.sysatra.core.network.ApiException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object ShareUploadErrorClassifier {
    enum class ErrorKind {
        ExportFailed,
        EncryptFailed,
        Network,
        ClientPermanent,
        ServerRetryable,
        CloudQuotaExceeded,
        CrossUploaderDuplicate,
        Unknown,
    }

    class ExportFailedException : Exception("share image export failed")

    class EncryptFailedException(cause: Throwable? = null) : Exception("share image encrypt failed", cause)

    /**
     * Client statuses treated as transient: classify maps these to Network instead of
     * ClientPermanent, so 429 is retried while 404 is not.
     */
    private val retryableClientCodes = setOf(408, 425, 429)
    /**
     * Matches the first "HTTP" followed by whitespace and three digits, ignoring case; group 1
     * holds the code, e.g. "http 502 bad gateway" yields 502.
     */
    private val HTTP_STATUS_IN_MESSAGE = Regex("HTTP\\s+(\\d{3})", RegexOption.IGNORE_CASE)

    /**
     * Only the top-level ApiException message is inspected, not its causes, and the text counts
     * only together with status 403.
     */
    fun isCloudQuotaExceeded(error: Throwable): Boolean {
        return error is ApiException &&
            error.code == 403 &&
            (error.message ?: "").contains("CLOUD_QUOTA_EXCEEDED", ignoreCase = true)
    }

    /**
     * Needs a non-blank message somewhere in the cause chain and a 403 status from the top-level
     * error, read either from ApiException.code or parsed from its own message.
     */
    fun isOnlyUploaderMayUploadShareImage(error: Throwable): Boolean {
        val message = errorMessage(error) ?: return false
        val statusCode = httpStatusCode(error) ?: return false
        return statusCode == 403 &&
            message.contains(ShareUploadFailureReason.ONLY_UPLOADER_MAY_UPLOAD, ignoreCase = true)
    }

    fun classify(error: Throwable): ErrorKind {
        // Order matters: the quota and cross-uploader checks must run before the generic
        // ApiException branch, which would otherwise map their 403 to ClientPermanent. For
        // example, ApiException 429 gives Network, 404 gives ClientPermanent, 503 gives
        // ServerRetryable, and a code outside 400..599 falls to Network.
        return when {
            isCloudQuotaExceeded(error) -> ErrorKind.CloudQuotaExceeded
            isOnlyUploaderMayUploadShareImage(error) -> ErrorKind.CrossUploaderDuplicate
            error is ExportFailedException -> ErrorKind.ExportFailed
            error is EncryptFailedException -> ErrorKind.EncryptFailed
            error is ShareUploadStalledException -> ErrorKind.Network
            isTransientNetworkError(error) -> ErrorKind.Network
            error is ApiException -> {
                when (error.code) {
                    in 400..499 -> {
                        if (error.code in retryableClientCodes) {
                            ErrorKind.Network
                        } else {
                            ErrorKind.ClientPermanent
                        }
                    }
                    in 500..599 -> ErrorKind.ServerRetryable
                    else -> ErrorKind.Network
                }
            }
            else -> {
                // Non-ApiException errors get their status only from their own message text; with
                // no "HTTP nnn" match the result is Unknown.
                val statusCode = httpStatusCode(error)
                when {
                    statusCode != null &&
                        statusCode == 403 &&
                        (errorMessage(error) ?: "").contains(ShareUploadFailureReason.ONLY_UPLOADER_MAY_UPLOAD, ignoreCase = true) -> {
                        ErrorKind.CrossUploaderDuplicate
                    }
                    statusCode != null && statusCode in retryableClientCodes -> ErrorKind.Network
                    statusCode != null && statusCode in 400..499 -> ErrorKind.ClientPermanent
                    statusCode != null && statusCode in 500..599 -> ErrorKind.ServerRetryable
                    else -> ErrorKind.Unknown
                }
            }
        }
    }

    /**
     * Returns the first non-blank message going down the cause chain, or null when none has one;
     * seen.add returns false on a repeated throwable, so a cause cycle stops the walk.
     */
    private fun errorMessage(error: Throwable?): String? {
        val seen = mutableSetOf<Throwable>()
        var current = error
        while (current != null && seen.add(current)) {
            val message = current.message
            if (!message.isNullOrBlank()) return message
            current = current.cause
        }
        return null
    }

    private fun httpStatusCode(error: Throwable): Int? {
        if (error is ApiException) return error.code
        val message = error.message ?: ""
        return HTTP_STATUS_IN_MESSAGE
            .find(message)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
    }

    /**
     * True when the error or any of its causes is an SSL, timeout, unknown-host or connect
     * failure, so a wrapped socket exception still classifies as Network.
     */
    private fun isTransientNetworkError(error: Throwable?): Boolean {
        val seen = mutableSetOf<Throwable>()
        var current = error
        while (current != null && seen.add(current)) {
            if (current is SSLException ||
                current is SocketTimeoutException ||
                current is UnknownHostException ||
                current is ConnectException
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Network, ServerRetryable, CrossUploaderDuplicate and Unknown stay retryable; the ledger
     * marks an entry permanent as soon as this returns true.
     */
    fun isPermanent(error: Throwable): Boolean {
        return when (classify(error)) {
            ErrorKind.ExportFailed,
            ErrorKind.EncryptFailed,
            ErrorKind.ClientPermanent,
            ErrorKind.CloudQuotaExceeded,
            -> true
            else -> false
        }
    }
}
