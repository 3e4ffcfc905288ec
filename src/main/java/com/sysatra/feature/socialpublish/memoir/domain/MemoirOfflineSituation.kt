package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Classifies whether a failure is plausibly an offline situation.
 */
object MemoirOfflineSituation {
    /**
     * Returns true when the device reports no connectivity or the error looks
     * like a missing network route.
     */
    fun isOffline(isOnline: Boolean, error: Throwable): Boolean =
        !isOnline || isNoNetworkRoute(error, isOnline = isOnline)

    /**
     * Best-effort, message-based classification of an exception into a
     * no-route-kind failure.
     */
    fun isNoNetworkRoute(error: Throwable, isOnline: Boolean = true): Boolean {
        // When the device reports offline, any error counts as no-route, whatever its message.
        if (!isOnline) return true
        val message = error.message.orEmpty()
        // Only this throwable's own message is checked, case-insensitively, and causes are not
        // inspected. A null message matches nothing.
        return message.contains("Unable to resolve host", ignoreCase = true) ||
            message.contains("No address associated", ignoreCase = true) ||
            message.contains("Network is unreachable", ignoreCase = true) ||
            message.contains("failed to connect", ignoreCase = true)
    }
}
