/*
 * Serializable pairing of a family id (JSON key family_id) with an enabled flag.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FamilyOriginalConsentDto(
    @SerialName("family_id") val familyId: String,
    val enabled: Boolean,
)
