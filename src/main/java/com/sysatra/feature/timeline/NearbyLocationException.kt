/*
 * Singleton failures for a nearby-location lookup: denied, unavailable or timed out.
 */
package com.sysatra.feature.timeline

sealed class NearbyLocationException : Exception() {
    data object Denied : NearbyLocationException()
    data object Unavailable : NearbyLocationException()
    data object TimedOut : NearbyLocationException()
}
