package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AlbumCloudSyncScope
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumsViewModel(
    private val repository: SysaTraRepository,
    private val networkMonitor: NetworkMonitor,
    private val database: SysaTraDatabase,
    private val albumCloudSyncScope: AlbumCloudSyncScope,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AlbumsUiState())

    // Falls back to a local album when server creation is not allowed or fails (except when unauthorized).
    private suspend fun createPrivateSmartAlbumShell(title: String): AlbumDto {
        // The server is never called while offline or when the sync scope disallows private
        // shells; the album is built locally instead.
        if (!AlbumPrivateShellCreatePolicy.shouldCreateOnServer(
                isOnline = networkMonitor.currentIsOnline(),
                allowServerCreate = albumCloudSyncScope.shouldCreateAlbumShellOnServer("private"),
            )
        ) {
            return enrichCreatedAlbum(
                createManualAlbumOffline(title = title, visibility = "private"),
            )
        }

        return try {
            enrichCreatedAlbum(
                repository.createAlbum(
                    title = title,
                    visibility = "private",
                    contentScope = "user",
                ),
            )
        } catch (error: ApiException) {
            // An unauthorized error is rethrown rather than hidden behind a local album.
            if (error.isUnauthorized) {
                throw error
            }
            enrichCreatedAlbum(
                createManualAlbumOffline(title = title, visibility = "private"),
            )
        }
    }

    fun openRecommendationPreview(reco: AIAlbumRecommendation) {
        viewModelScope.launch {
            val loadedItems = getGridProjectionByMediaIdsSafe(
                database.localAssetDao(),
                reco.matchingMediaIds,
            )
                .let { projections ->
                    com.sysatra.feature.albums.RecommendationPreviewAssembler.itemsFromProjections(
                        orderedIds = reco.matchingMediaIds,
                        projections = projections,
                    )
                }
            // When no items load, only a toast is shown and no preview opens.
            if (loadedItems.isEmpty()) {
                _uiState.update {
                    it.copy(
                        toast = AlbumsToast.Res(com.sysatra.feature.albums.RecommendationPreviewCopy.emptyRes()),
                    )
                }
                return@launch
            }
            _uiState.update { current ->
                current.copy(
                    recommendationPreview = RecommendationPreviewUi(
                        recommendation = reco,
                        items = loadedItems,
                        selectedMediaIds = loadedItems.map { it.mediaId }.toSet(),
                        totalMatches = reco.matchingMediaIds.size,
                    ),
                )
            }
        }
    }

    fun dismissRecommendationPreview() {
        val preview = _uiState.value.recommendationPreview
        // The preview cannot be dismissed while an album is being created from it.
        if (preview != null && !preview.isCreating) {
            _uiState.update { current -> current.copy(recommendationPreview = null) }
        }
    }

    fun toggleRecommendationPreviewSelection(mediaId: Long) {
        // The null and isCreating checks run inside update, so they see the same state the new
        // value is built from.
        _uiState.update { current ->
            val preview = current.recommendationPreview ?: return@update current
            if (preview.isCreating) return@update current

            current.copy(
                recommendationPreview = preview.copy(
                    selectedMediaIds = com.sysatra.feature.albums.RecommendationPreviewAssembler.toggleSelection(
                        selectedIds = preview.selectedMediaIds,
                        mediaId = mediaId,
                    ),
                ),
            )
        }
    }

    fun toggleRecommendationPreviewSelectAll() {
        _uiState.update { current ->
            val preview = current.recommendationPreview ?: return@update current
            if (preview.isCreating) return@update current

            current.copy(
                recommendationPreview = preview.copy(
                    selectedMediaIds = com.sysatra.feature.albums.RecommendationPreviewAssembler.toggleSelectAll(
                        selectedIds = preview.selectedMediaIds,
                        allIds = preview.items.map { it.mediaId },
                    ),
                ),
            )
        }
    }

    fun openRecommendationPreviewPhoto(mediaId: Long) {
        _uiState.update { current ->
            val preview = current.recommendationPreview ?: return@update current
            if (preview.isCreating) return@update current
            current.copy(recommendationPreview = preview.copy(previewMediaId = mediaId))
        }
    }

    fun dismissRecommendationPreviewPhoto() {
        // Unlike opening, closing the photo is allowed during creation.
        _uiState.update { current ->
            val preview = current.recommendationPreview ?: return@update current
            current.copy(recommendationPreview = preview.copy(previewMediaId = null))
        }
    }

    fun createFromRecommendationPreview(
        resolvedTitle: String,
        onCreated: (AlbumDto) -> Unit,
    ) {
        val preview = _uiState.value.recommendationPreview ?: return
        // Selected ids keep the order of the preview items, and ids not among the items are
        // dropped.
        val selectedIds = preview.items
            .map { it.mediaId }
            .filter { it in preview.selectedMediaIds }
        // With nothing selected, no album is created and onCreated is never called.
        if (selectedIds.isEmpty()) return

        createFromRecommendation(
            reco = preview.recommendation,
            resolvedTitle = resolvedTitle,
            selectedMediaIds = selectedIds,
            onCreated = onCreated,
        )
    }

}
