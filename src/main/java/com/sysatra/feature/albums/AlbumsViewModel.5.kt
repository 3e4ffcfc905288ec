package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryCapabilityStage
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.LibraryScanSchedulerGateway
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.shared.EventAlbumAutoCollectMemberDefaults
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Keeps album cover choices, print counts, recommendation dismissal and the AI pending
// state in step with the album list and the library scan.
class AlbumsViewModel(
    private val placeCoverageStore: PlaceCoverageStore,
    private val recommendationStore: AlbumRecommendationStore,
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    private val schedulerGateway: LibraryScanSchedulerGateway,
    private val scanProgressStore: LibraryScanProgressStore,
    private val albumPinnedStore: AlbumPinnedStore,
    private val eventAutoCollectMemberDefaults: EventAlbumAutoCollectMemberDefaults,
    private val capabilityProgress: StateFlow<LibraryCapabilityProgressSnapshot>,
) : ViewModel() {

    private val _uiState: MutableStateFlow<AlbumsUiState> = MutableStateFlow(AlbumsUiState())

    private val stickyCoverByAlbumId = HashMap<String, AlbumCoverPresentation>()

    private fun pruneMissingEventAlbumAutoCollect(albums: List<AlbumDto>) {
        // An empty list returns early, so stored state is left alone rather than every album being
        // treated as missing.
        if (albums.isEmpty()) return
        val ids = albums.map { it.id }.toSet()
        eventAutoCollectMemberDefaults.disableMissingEnabledAlbums(ids)
    }

    private suspend fun reconcilePinnedAlbums(albums: List<AlbumDto>) {
        // Same empty-list guard: an empty list never clears every pin.
        if (albums.isEmpty()) return
        val ids = albums.map { it.id }.toSet()
        albumPinnedStore.retainExisting(ids)
    }

    fun coverPresentation(album: AlbumDto): AlbumCoverPresentation {
        val presentation = derivedSnapshotStore.coverPresentation(album)
        if (presentation.isConcrete) {
            stickyCoverByAlbumId[album.id] = presentation
            return presentation
        }
        if (album.photoCount <= 0) {
            stickyCoverByAlbumId.remove(album.id)
            return presentation
        }
        // With photos present but no concrete cover from the store, the last concrete cover is
        // reused so the tile keeps its image. An album with zero photos drops its remembered
        // cover.
        return stickyCoverByAlbumId[album.id] ?: presentation
    }

    private fun rememberPersistedCovers(uris: Map<String, String>) {
        for ((albumId, uri) in uris) {
            if (uri.isBlank()) continue
            val existing = stickyCoverByAlbumId[albumId]
            // A persisted URI never replaces a concrete cover already remembered; it only fills
            // gaps.
            if (existing?.isConcrete == true) continue
            stickyCoverByAlbumId[albumId] =
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    AlbumCoverPresentation.Remote(uri)
                } else {
                    AlbumCoverPresentation.SingleLocal(uri)
                }
        }
    }

    private fun persistedCoverUris(albums: List<AlbumDto>): Map<String, String> =
        albums
            .mapNotNull { album ->
                val uri = when (val cover = derivedSnapshotStore.coverPresentation(album)) {
                    is AlbumCoverPresentation.SingleLocal -> cover.uri
                    is AlbumCoverPresentation.Remote -> cover.thumbUrl
                    is AlbumCoverPresentation.MosaicLocal -> cover.uris.firstOrNull { it.isNotBlank() }
                    AlbumCoverPresentation.Loading,
                    AlbumCoverPresentation.Placeholder -> null
                }
                // Blank URIs are dropped. A mosaic contributes only its first non-blank URI.
                uri?.takeIf { it.isNotBlank() }?.let { album.id to it }
            }
            .toMap()

    fun groupCount(album: AlbumDto): Int = derivedSnapshotStore.groupCount(album)

    private fun albumsWithDerivedCounts(albums: List<AlbumDto>): List<AlbumDto> =
        albums.map { album ->
            val derived = derivedSnapshotStore.groupCount(album)
            // The album is returned unchanged when photoCount already matches, even if its
            // groupCount differs. Otherwise both counts take the derived value.
            if (album.photoCount == derived) {
                album
            } else {
                album.copy(photoCount = derived, groupCount = derived)
            }
        }

    fun printCounts(album: AlbumDto): AlbumPrintCounts =
        derivedSnapshotStore.printCounts(album)

    fun refreshPrintCountsForVisibleAlbums() {
        val ids = _uiState.value.displayAlbums.map { it.id }.toSet()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            derivedSnapshotStore.refreshPrintCounts(ids)
            // The store's version is copied into state after the refresh. A StateFlow emits only
            // on a changed value, so an unchanged version gives no update.
            _uiState.update { state ->
                state.copy(
                    derivedSnapshotVersion = derivedSnapshotStore.snapshot().version,
                )
            }
        }
    }

    fun pauseLibraryScan() {
        schedulerGateway.pauseContentOrganizing()
    }

    fun resumeLibraryScan() {
        scanProgressStore.resume()
        schedulerGateway.scheduleIndexIfNeeded()
    }

    fun aiPendingPhase(
        progress: LibraryScanProgress,
        capability: LibraryCapabilityProgressSnapshot = capabilityProgress.value,
    ): AlbumsAIPendingPhase {
        if (progress.isPaused || capability.isPaused) {
            return AlbumsAIPendingPhase.Paused
        }
        val capabilityPrimary = capability.primary
        // Finalizing overrides a pending analyze stage. Pause was already checked first, so it
        // wins over both.
        val capabilityAnalyzing =
            capabilityPrimary?.stage == LibraryCapabilityStage.AnalyzingPhotos &&
                capabilityPrimary.phase.isPending &&
                !progress.isFinalizing
        if (capabilityAnalyzing) {
            return AlbumsAIPendingPhase.Scanning
        }
        if (
            progress.isRunning &&
            !progress.isFinalizing &&
            !placeCoverageStore.snapshot.value.contentReady
        ) {
            return AlbumsAIPendingPhase.Scanning
        }
        return AlbumsAIPendingPhase.Waiting
    }

    fun showsAIPendingHint(
        uiState: AlbumsUiState,
        progress: LibraryScanProgress,
        capability: LibraryCapabilityProgressSnapshot = capabilityProgress.value,
    ): Boolean {
        // The hint never shows alongside the cold skeleton or the AI section.
        if (uiState.showsColdAlbumSkeleton || uiState.showsAISection) {
            return false
        }
        if (!placeCoverageStore.snapshot.value.contentReady) {
            if (capability.rows.any { row ->
                    row.stage == LibraryCapabilityStage.AnalyzingPhotos && row.phase.isPending
                }
            ) {
                return true
            }
            // The positive-total check keeps a zero-total scan from counting as unfinished.
            if (progress.totalCount > 0 && progress.processedCount < progress.totalCount) {
                return true
            }
        }
        // An empty album list shows the hint even once content is ready.
        if (uiState.displayAlbums.isEmpty()) {
            return true
        }
        return false
    }

    fun isAIRecommendationProvisional(
        progress: LibraryScanProgress,
        capability: LibraryCapabilityProgressSnapshot = capabilityProgress.value,
    ): Boolean {
        if (progress.isPaused || capability.isPaused) {
            return true
        }
        val aiRow = capability.rows.firstOrNull { row ->
            row.stage == LibraryCapabilityStage.AnalyzingPhotos
        }
        val processed = aiRow?.processed
        val total = aiRow?.total
        // The AI row wins whenever its total is positive. Scan progress is used only as a
        // fallback.
        if (processed != null && total != null && total > 0) {
            // Below 80% is provisional: 79 of 100 gives true, 80 of 100 gives false.
            return processed.toDouble() / total < 0.80
        }
        // With no scan total there is nothing to measure, so the result is not provisional.
        if (progress.totalCount <= 0) {
            return false
        }
        return progress.processedCount.toDouble() / progress.totalCount < 0.80
    }

    fun dismissRecommendation(
        reco: AIAlbumRecommendation,
        reason: RecommendationDismissReason,
    ) {
        viewModelScope.launch {
            // The dismissal is stored before the list changes. The undo entry keeps the removed
            // recommendation.
            recommendationStore.dismiss(reco.stableKey, reason)
            _uiState.update { state ->
                state.copy(
                    recommendations = AlbumAIRecommendationHomeLogic.recommendationsAfterDismiss(
                        current = state.recommendations,
                        dismissed = reco,
                    ),
                    dismissUndo = RecommendationDismissUndo(
                        recommendation = reco,
                        messageRes = AlbumAIRecommendationHomeCopy.dismissToastRes(reason),
                    ),
                )
            }
        }
    }

}
