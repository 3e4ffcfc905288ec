/*
 * Derives the login screen's button state and offline-banner visibility from connectivity and
 * loading state.
 */
package com.sysatra.feature.auth

object AuthLoginPolicy {
    fun buttonsEnabled(isOnline: Boolean, isLoading: Boolean): Boolean = isOnline && !isLoading

    fun shouldShowOfflineBanner(isOnline: Boolean): Boolean = !isOnline
}
