/*
 * Serializable request of lat, lng and accuracy; all three fields are required, since none has a
 * default.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable data class MyCityLocationUnlockRequest(
    val lat: Double,
    val lng: Double,
    val accuracy: Double,
)
