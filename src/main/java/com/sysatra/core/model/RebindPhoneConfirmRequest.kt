/*
 * Serializable request body whose two strings are serialized under the names new_phone and
 * new_code.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class RebindPhoneConfirmRequest(
    @SerialName("new_phone") val newPhone: String,
    @SerialName("new_code") val newCode: String,
)
