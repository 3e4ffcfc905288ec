/*
 * Serializable shared album snapshot entry, with addedAt kept as a plain String.
 */
package com.sysatra.core.datastore

import kotlinx.serialization.Serializable

@Serializable
data class SharedAlbumSnapshotEntry(
    val fingerprintId: String,
    val contributorId: String,
    val addedAt: String,
)
