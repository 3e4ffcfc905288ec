package com.sysatra.feature.shared

import kotlinx.serialization.Serializable

/**
 * Private serialized record, with addedAt kept as a plain string.
 */
@Serializable
private data class StoredUnseenItem(
    val fingerprintId: String,
    val contributorId: String,
    val addedAt: String,
)
