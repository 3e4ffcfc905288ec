/*
 * Immutable state for a screen that lists candidate photos for an album, tracking selection by
 * local ID.
 */
package com.sysatra.feature.albums

data class AlbumFindMoreUiState(
    val isLoading: Boolean = true,
    val candidates: List<AlbumFindMoreCandidate> = emptyList(),
    val selectedIds: Set<String> = emptySet(),
    val ruleSummaryLines: List<AlbumRuleSummaryLine> = emptyList(),
    val albumTitle: String = "",
    val canContribute: Boolean = false,
    val isSaving: Boolean = false,
    val error: AlbumsError? = null,
) {
    /**
     * Counts only listed candidates, so selected IDs with no matching candidate are ignored.
     */
    val selectedCount: Int get() = candidates.count { it.localId in selectedIds }
}
