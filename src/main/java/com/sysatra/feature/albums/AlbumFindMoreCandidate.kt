/*
 * A candidate item keyed by local id, whose fingerprint and URI may be absent.
 */
package com.sysatra.feature.albums

data class AlbumFindMoreCandidate(
    val localId: String,
    val fingerprintId: String?,
    val uri: String?,
    val takenAtMillis: Long
)
