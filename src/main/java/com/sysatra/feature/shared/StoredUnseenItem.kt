package com.sysatra.feature.shared

import kotlinx.serialization.Serializable

/**
 * Serialized record, with addedAt kept as a plain string.
 */
@Serializable
internal data class StoredUnseenItem(
    val fingerprintId: String,
    val contributorId: String,
    val addedAt: String,
)
