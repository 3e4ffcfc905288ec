/*
 * Serializable body holding one Boolean, enabled, for kotlinx.serialization to encode and decode.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SetFamilyOriginalConsentBody(
    val enabled: Boolean,
)
