/*
 * Decides whether a throwable comes from a transient network failure, judged by its exception type
 * or by timeout and cancel words in its message. The search runs breadth-first through causes and
 * suppressed exceptions.
 */
package com.sysatra.core.network

import java.io.InterruptedIOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object CancelledNetworkExceptions {
    fun isBenignUncaught(error: Throwable): Boolean {
        val seen = mutableSetOf<Throwable>()
        val queue = ArrayDeque<Throwable>()
        queue.add(error)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // Skipping throwables already seen keeps cyclic cause or suppressed links from looping
            // forever.
            if (!seen.add(current)) continue
            if (isTransientNetwork(current)) return true
            current.cause?.let(queue::add)
            current.suppressed.forEach(queue::add)
        }
        return false
    }

    /**
     * Message checks ignore case, so 'Canceled' and 'CANCELED' both match, and a null message
     * matches nothing.
     */
    fun isTransientNetwork(error: Throwable): Boolean =
        error is SocketTimeoutException ||
            error is SocketException ||
            error is InterruptedIOException ||
            error is UnknownHostException ||
            error.message.orEmpty().let { message ->
                message.contains("timeout", ignoreCase = true) ||
                    message.contains("Socket closed", ignoreCase = true) ||
                    message.contains("Canceled", ignoreCase = true) ||
                    message.contains("cancelled", ignoreCase = true)
            }
}
