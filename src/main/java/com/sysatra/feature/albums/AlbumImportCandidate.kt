/*
 * Holds one import candidate: its ids, optional URI, capture time and two flags.
 */
package com.sysatra.feature.albums

data class AlbumImportCandidate(
    val localId: String,
    val fingerprintId: String?,
    val uri: String?,
    val takenAtMillis: Long,
    val isSelected: Boolean,
    val isAlreadyInAlbum: Boolean,
)
