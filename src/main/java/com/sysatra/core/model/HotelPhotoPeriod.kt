/*
 * Serializable period for one identity; JSON key identity_id maps to identityId, and a missing
 * sources key decodes as an empty list.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HotelPhotoPeriod(
    @SerialName("identity_id") val identityId: String,
    val start: String,
    val end: String,
    val sources: List<String> = emptyList(),
)
