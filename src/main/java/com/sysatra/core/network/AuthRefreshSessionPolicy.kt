/*
 * Decides whether a failed refresh means the server rejected the credentials, by walking the cause
 * chain for a 401 or 403 in HttpException or ApiException, unless the error is an account
 * suspension.
 */
package com.sysatra.core.network

import retrofit2.HttpException

/** Decides whether a failed refresh should clear local session credentials. */
object AuthRefreshSessionPolicy {
    fun shouldClearSessionOnRefreshFailure(error: Throwable): Boolean {
        if (AccountSuspension.matchesThrowable(error)) return false

        val seen = mutableSetOf<Throwable>()
        var current: Throwable? = error
        // The seen set stops the walk if the causes form a cycle.
        while (current != null && seen.add(current)) {
            when (current) {
                is HttpException -> if (isAuthRejectionStatus(current.code())) return true
                is ApiException -> if (isAuthRejectionStatus(current.code)) return true
            }
            current = current.cause
        }
        return false
    }

    private fun isAuthRejectionStatus(code: Int): Boolean =
        code == 401 || code == 403
}
