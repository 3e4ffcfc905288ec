/*
 * Runs a retry on the coordinator by passing the callback to prepareRetry first, then calling
 * startAfterRetry.
 */
package com.sysatra.feature.auth

suspend fun WeChatLoginCoordinator.retryAfterLogin(onLoggedIn: () -> Unit) {
    prepareRetry(onLoggedIn)
    startAfterRetry()
}
