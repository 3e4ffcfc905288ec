/*
 * Serializable result of a phone rebind confirmation; phone defaults to empty when absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RebindPhoneConfirmResponse(
    val status: String,
    val phone: String = "",
)
