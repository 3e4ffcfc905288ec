/*
 * Holds one immutable snapshot of the album-import flow, and its derived counts are recomputed
 * from candidates on each read.
 */
package com.sysatra.feature.albums

data class AlbumImportUiState(
    val phase: AlbumImportPhase = AlbumImportPhase.Scanning,
    val progress: Float = 0f,
    val scannedCount: Int = 0,
    val totalCount: Int = 0,
    val candidates: List<AlbumImportCandidate> = emptyList(),
    val alreadyInAlbumCount: Int = 0,
    val error: AlbumsError? = null,
    val importedCount: Int = 0,
) {
    /**
     * Counts every selected candidate, including any already in the album; selectedNewCount
     * excludes those.
     */
    val selectedCount: Int get() = candidates.count { it.isSelected }
    val newCandidateCount: Int get() = candidates.count { !it.isAlreadyInAlbum }
    val selectedNewCount: Int
        get() = candidates.count { it.isSelected && !it.isAlreadyInAlbum }
}
