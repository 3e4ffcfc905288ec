/*
 * Describes the location edit held pending consent: apply or restore the given coordinates, or
 * clear them.
 */
package com.sysatra.feature.timeline.place

internal sealed class PendingConsent {
    data class Apply(val latitude: Double, val longitude: Double) : PendingConsent()
    data object Clear : PendingConsent()
    data class Restore(val latitude: Double, val longitude: Double) : PendingConsent()
}
