/*
 * Decides online status from the internet capability flag and returns it unchanged.
 */
package com.sysatra.core.network

internal object NetworkOnlinePolicy {
    fun isOnline(hasInternetCapability: Boolean): Boolean = hasInternetCapability
}
