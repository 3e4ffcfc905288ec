/*
 * Holds one print order decoded from snake_case JSON with kotlinx.serialization; amount, factory
 * reference and fingerprint ids may be absent and fall back to null or an empty list.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Id, sku, status and both timestamps have no defaults, so input lacking any of them fails to
 * decode; timestamps stay unparsed strings.
 */
@Serializable
data class PrintOrderDto(
    val id: String,
    val sku: String,
    val status: String,
    @SerialName("amount_cents") val amountCents: Int? = null,
    @SerialName("print_factory_ref") val printFactoryRef: String? = null,
    @SerialName("fingerprint_ids") val fingerprintIds: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
)
