/*
 * Decoded reply to a batch fingerprint upload, holding counts plus per-item results.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A reply with no items field still decodes, giving an empty list.
 */
@Serializable
data class FingerprintBatchResponse(
    val synced: Int,
    @SerialName("duplicate_groups_updated")
    val duplicateGroupsUpdated: Int,
    val items: List<FingerprintBatchItemResult> = emptyList(),
)
