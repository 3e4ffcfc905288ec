/*
 * Replaces the JVM default uncaught-exception handler with one that logs and drops errors
 * CancelledNetworkExceptions considers benign, and passes every other error to the handler that
 * was installed before.
 */
package com.sysatra.core.network

import android.util.Log

object UncaughtNetworkExceptionGuard {
    private const val TAG = "FNNetwork"

    /**
     * The previous handler is captured when install is called, so calling it twice puts the first
     * guard behind the second.
     */
    fun install(previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()) {
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (CancelledNetworkExceptions.isBenignUncaught(error)) {
                Log.w(TAG, "ignored cancelled/transient network on ${thread.name}", error)
                return@setDefaultUncaughtExceptionHandler
            }
            // With no earlier handler, other errors are neither logged nor rethrown here.
            previous?.uncaughtException(thread, error)
        }
    }
}
