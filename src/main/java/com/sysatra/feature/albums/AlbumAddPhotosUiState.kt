/*
 * Holds the immutable state of the screen that picks photos to add to an album: the full pool, the
 * subset the search leaves, the selection and the preview.
 */
package com.sysatra.feature.albums

data class AlbumAddPhotosUiState(
    val isLoading: Boolean = true,
    val allItems: List<AlbumAddPhotoItem> = emptyList(),
    val visibleItems: List<AlbumAddPhotoItem> = emptyList(),
    val selectedLocalAssetIds: Set<String> = emptySet(),
    val searchQuery: String = "",
    val isSearching: Boolean = false,
    val searchEmptyReason: AlbumAddPhotosPoolSearch.EmptyReason = AlbumAddPhotosPoolSearch.EmptyReason.NONE,
    val searchContentDimensionName: String? = null,
    val previewLocalAssetId: String? = null,
    val previewInfo: AlbumAddPhotoPreviewInfo? = null,
    val showPreviewInfo: Boolean = false,
    val error: AlbumsError? = null
) {
    val items: List<AlbumAddPhotoItem>
        get() = visibleItems
    /**
     * True only when a non-blank query has finished searching and filtered a non-empty pool down
     * to nothing.
     */
    val showsSearchEmpty: Boolean
        get() = searchQuery.isNotBlank() && !isSearching && visibleItems.isEmpty() && allItems.isNotEmpty()
}
