/*
 * Commits a loaded list of album photo items to the album detail view model. It sorts the items
 * and works out counts, the new-photos banner and upload progress, then applies them in one UI
 * state update. It then writes the session bundle, builds the person filter index and publishes
 * grid cells, followed by further refresh calls. The grid store's hydration mode is set before the
 * state update so that isGridHydrated matches this commit. Cells are published either head first
 * with a deferred tail, or in one pass diffed against the grid shown before.
 */
package com.sysatra.feature.albums

import android.util.Log

import androidx.lifecycle.viewModelScope

import com.sysatra.core.model.AlbumDetailDto
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.SmartAlbumRule

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.update

/**
 * Holds per-load context fixed at construction; the flags are copied into UI state unchanged, and
 * detail is read through its element at each use, so it yields whatever the shared Ref holds at
 * that moment.
 */
internal class CommitPhotosBlock(
    private val viewModel: AlbumDetailViewModel,
    private val userId: String,
    private val unseenIds: Set<String>,
    private val album: AlbumDto,
    private val projections: AlbumDetailProjectionMaps,
    private val useGridDelta: Boolean,
    private val detail: Ref.ObjectRef<AlbumDetailDto>,
    private val forceNetwork: Boolean,
    private val usesServerPresentation: Boolean,
    private val canContribute: Boolean,
    private val showsAddPhotosEntry: Boolean,
    private val showContributorNotice: Boolean,
    private val showsSmartImportEntry: Boolean,
    private val smartRule: SmartAlbumRule?,
    private val showsPresentationArranging: Boolean,
) {
    suspend operator fun invoke(items: List<AlbumDetailPhotoItem>) {
        val sortedItems = viewModel.applySortOrder(items)
        // Duplicate fingerprints collapse here, so this set can be smaller than sortedItems.
        val committedFingerprintIds = sortedItems.map { it.fingerprintId }.toSet()
        val baseSharedNewPhotosCount = viewModel.sharedNewPhotosBannerCount(
            userId,
            unseenIds,
            committedFingerprintIds,
        )
        val aiBatchAssetsByLocalId = projections.assetsByLocalIdForAiBatch()
        val aiBatchPresentation = viewModel.loadAiBatchPresentation(album, aiBatchAssetsByLocalId)
        val shareUploadProgress = viewModel.derivedSnapshotStore.shareUploadProgress(viewModel.albumId)
        val effectiveNewPhotoCount = AlbumDetailPendingExtrasMerger.displayedPhotoCount(
            album.photoCount,
            sortedItems.size,
            false,
            sortedItems.size,
        )
        // photoCount and itemCount get the same value, and every later step that takes
        // albumWithServerCount sees that count rather than the one on album.
        val albumWithServerCount = album.copy(
            photoCount = effectiveNewPhotoCount,
            itemCount = effectiveNewPhotoCount,
        )
        val currentState = viewModel._uiState.value
        // Captured before the state update below replaces displayedPhotos, so the delta
        // publish diffs against the grid that was shown before this commit.
        val previousPhotos = currentState.displayedPhotos
        val displayedPhotos = viewModel.applyDisplayFilters(
            sortedItems,
            currentState.selectedPersonIds,
            currentState.personFilterHits,
            currentState.sourceFilter,
            currentState.onlyPrintable,
            currentState.showNewPhotosOnly,
            currentState.newPhotosOnlyFingerprintIds,
        )
        // Large cold loads publish only the head cells first and hydrate the tail afterwards.
        val splitColdLoad = !useGridDelta &&
            displayedPhotos.size > viewModel.gridSnapshotStore.coldLoadHeadCellCount()
        // Runs before the update below so the isFullyHydrated() read inside it reflects this
        // commit's mode.
        if (splitColdLoad) {
            viewModel.gridSnapshotStore.beginHeadOnlyGrid()
        } else {
            viewModel.gridSnapshotStore.markFullyHydrated()
        }
        Log.i(
            "AlbumLoad",
            "commit album=${viewModel.albumId} detail=${detail.element.photos.size} photoCount=${detail.element.photoCount} " +
                "committed=${sortedItems.size} displayed=${displayedPhotos.size} " +
                "forceNetwork=$forceNetwork splitGrid=$splitColdLoad",
        )
        // MutableStateFlow.update may re-run this lambda if the state changes concurrently, so
        // printCounts and rollingAlbumFlag can be called more than once; personFilterOptions is
        // carried over from whatever state the lambda receives.
        viewModel._uiState.update { state ->
            viewModel.seedingDescriptionFrom(
                state.copy(
                    album = albumWithServerCount,
                    canContribute = canContribute,
                    showsAddPhotosEntry = showsAddPhotosEntry,
                    showContributorNotice = showContributorNotice,
                    personFilterOptions = state.personFilterOptions,
                    displayedPhotos = displayedPhotos,
                    photos = sortedItems,
                    coldLoadPending = false,
                    albumSummaryReady = true,
                    newPhotosBannerCount = baseSharedNewPhotosCount,
                    aiBatchPresentation = aiBatchPresentation,
                    showsSmartImportEntry = showsSmartImportEntry,
                    smartRule = smartRule,
                    isGridHydrated = viewModel.gridSnapshotStore.isFullyHydrated(),
                    showPresentationArranging = showsPresentationArranging,
                    uploadProgress = shareUploadProgress,
                    printCounts = viewModel.derivedSnapshotStore.printCounts(albumWithServerCount),
                    isRollingAlbum = viewModel.rollingAlbumFlag(albumWithServerCount),
                ),
                albumWithServerCount,
            )
        }
        viewModel.refreshUploadBannerState()
        viewModel.patchFoldedGroupCountFromDetail(sortedItems.size, albumWithServerCount)
        viewModel.diskGridWriteBackReady = true
        viewModel.writeBackSessionBundle(
            nextAlbum = albumWithServerCount,
            nextPhotos = sortedItems,
        )
        // An existing localAssetId is kept; only a null one is resolved through the projections by
        // fingerprint, and it stays null if nothing resolves.
        val personClusterPhotos = detail.element.photos.map { photo ->
            photo.copy(
                localAssetId = photo.localAssetId
                    ?: projections.resolve(photo.localAssetId, photo.fingerprintId)
                        ?.mediaId
                        ?.toString(),
            )
        }
        viewModel.buildPersonFilterClusterIndex(
            photos = personClusterPhotos,
            localIndex = projections,
            familyIdHint = album.familyId,
            usesServerPresentation = usesServerPresentation,
        )
        viewModel.refreshSharedContributionPresentation(album, sortedItems)
        if (splitColdLoad) {
            // The head is published without a delta; the tail continuation then publishes the full
            // displayed list with the head as its previous grid, run in the view model's scope.
            val headCells = displayedPhotos.take(viewModel.gridSnapshotStore.coldLoadHeadCellCount())
            viewModel.publishGridCells(headCells, useDelta = false)
            viewModel.gridSnapshotStore.replaceTailHydration(
                scope = viewModel.viewModelScope,
                continuation = {
                    viewModel.publishGridCells(displayedPhotos, useDelta = false, previous = headCells)
                },
            )
        } else {
            // Diffs against the grid captured before the state update, or publishes in full when
            // delta is off.
            viewModel.publishGridCells(displayedPhotos, useDelta = useGridDelta, previous = previousPhotos)
        }
        viewModel.refreshContributorDisplayNames(albumWithServerCount, detail.element.photos)
        // Reads the state after the update, so the person selection current at this point decides
        // whether the filter is refreshed.
        if (viewModel._uiState.value.selectedPersonIds.isNotEmpty()) {
            viewModel.refreshPersonFilter()
        }
        // These final calls receive the original album, not albumWithServerCount.
        viewModel.refreshSmartRulePresentation(album)
        viewModel.maybeRetryEmptyPersonShareEnroll(album)
        viewModel.drainOriginalDownloadsIfNeeded(album)
        viewModel.publishOwnPersonTagsBackstopIfEligible(album)
    }
}
