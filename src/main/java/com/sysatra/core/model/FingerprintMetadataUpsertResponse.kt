/*
 * Decoded reply to a fingerprint metadata upsert, carrying only the record id.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FingerprintMetadataUpsertResponse(
    val id: String,
)
