package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetDao
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class TimelineRepository @Inject constructor(
    private val assetDao: LocalAssetDao,
) {
    private val publishedMediaIds: StateFlow<Set<String>>
    private val _timelinePhotos: MutableStateFlow<List<TimelinePhoto>>
    private val timelinePhotos: StateFlow<List<TimelinePhoto>>
    private val accessibleMediaCount: StateFlow<Int>
    val alwaysHideScreenshotsFlow: Flow<Boolean>

    private companion object

    fun observeTimelinePhotos(): Flow<List<TimelinePhoto>> = timelinePhotos

    fun observeAccessibleMediaCount(): Flow<Int> = accessibleMediaCount

    fun buildGridCore(
        photos: List<TimelinePhoto>,
        chipSelection: TimelineChipSelection,
        alwaysHideScreenshots: Boolean = true,
        stableChipCountsDuringScan: Boolean = false,
        videoSortOrder: TimelineVideoSortOrder = TimelineVideoSortOrder.DEFAULT,
    ): TimelineGridCore {
        val baseRecords = TimelineRecordQuery.filterPhotos(
            photos = photos,
            alwaysHideScreenshots = alwaysHideScreenshots,
        )
        // Chip counts use their own filtered list only while a scan wants stable counts; otherwise
        // they share the display list.
        val chipStableRecords = if (stableChipCountsDuringScan) {
            TimelineRecordQuery.filterPhotos(
                photos = photos,
                alwaysHideScreenshots = alwaysHideScreenshots,
                stableChipCountsDuringScan = true,
            )
        } else {
            baseRecords
        }
        val normalizedSelection = chipSelection.normalizedForCurrentProduct()
        // Read the published set once so the grid, the viewer and the chip counts all test against
        // the same snapshot, even if the flow changes mid-build.
        val publishedSnapshot = publishedMediaIds.value
        // A photo counts as published if either its local id, as a string, or its server
        // fingerprint id is in the set; a null fingerprint only tests the local id.
        val aiEligibleIds: (TimelinePhoto) -> Boolean = { photo ->
            val sid = photo.serverFingerprintId
            photo.id.toString() in publishedSnapshot ||
                (sid != null && sid in publishedSnapshot)
        }
        val gridPhotos = TimelineLibraryChipFilter.photosForGrid(
            basePhotos = baseRecords,
            chipSelection = normalizedSelection,
            isAiEligibleForUpload = aiEligibleIds,
            videoSortOrder = videoSortOrder,
        )
        val viewerPhotos = TimelineLibraryChipFilter.photosForViewer(
            basePhotos = baseRecords,
            chipSelection = normalizedSelection,
            isAiEligibleForUpload = aiEligibleIds,
            videoSortOrder = videoSortOrder,
        )
        val chipCounts = TimelineChipCountPolicy.resolveLibraryChipCounts(
            chipCountBasePhotos = chipStableRecords,
            displayBasePhotos = baseRecords,
            stableChipCountsDuringScan = stableChipCountsDuringScan,
            isAiEligibleForUpload = aiEligibleIds,
        )
        return TimelineGridCore(
            chipSelection = normalizedSelection,
            videoSortOrder = videoSortOrder,
            chipCounts = chipCounts,
            displayedPhotoCount = chipCounts.countFor(normalizedSelection.selected),
            gridPhotos = gridPhotos,
            viewerPhotos = viewerPhotos,
            clusterLookupPhotos = baseRecords,
            totalMediaCount = photos.size,
            foldedPoolCount = 0,
        )
    }

    fun buildUiStateFromCore(
        core: TimelineGridCore,
        localityByPhotoId: Map<Long, String> = emptyMap(),
        previousSections: List<TimelineSection>? = null,
        delta: TimelineSnapshotDelta? = null,
        isFullyHydrated: Boolean = true,
        isTailHydrating: Boolean = false,
        filterOnlyChange: Boolean = false,
    ): TimelineUiState {
        val sections = when {
            // Duration-sorted videos always get flat sections and ignore any previous sections or
            // delta.
            shouldUseDurationDesc(core.chipSelection, core.videoSortOrder) ->
                TimelineSectionFormatter.flatVideoSections(core.gridPhotos)
            // A null patch result falls back to a full regroup by day.
            previousSections != null &&
                (filterOnlyChange || (delta != null && delta.isEmpty())) ->
                TimelineSectionFormatter.patchSectionsFromFilterChange(
                    previous = previousSections,
                    newGridPhotos = core.gridPhotos,
                    localityByPhotoId = localityByPhotoId,
                ) ?: groupByDay(core.gridPhotos, localityByPhotoId)
            previousSections != null && delta != null && !delta.isEmpty() ->
                TimelineSectionFormatter.patchSectionsFromGridChange(
                    previous = previousSections,
                    newGridPhotos = core.gridPhotos,
                    delta = delta,
                    localityByPhotoId = localityByPhotoId,
                ) ?: groupByDay(core.gridPhotos, localityByPhotoId)
            else -> groupByDay(core.gridPhotos, localityByPhotoId)
        }
        return TimelineUiState(
            chipSelection = core.chipSelection,
            videoSortOrder = core.videoSortOrder,
            chipCounts = core.chipCounts,
            displayedPhotoCount = core.displayedPhotoCount,
            gridPhotoCount = core.gridPhotos.size,
            sections = sections,
            viewerPhotos = core.viewerPhotos,
            clusterLookupPhotos = core.clusterLookupPhotos,
            totalMediaCount = core.totalMediaCount,
            foldedPoolCount = core.foldedPoolCount,
            isFullyHydrated = isFullyHydrated,
            isTailHydrating = isTailHydrating,
        )
    }

    fun buildUiState(
        photos: List<TimelinePhoto>,
        chipSelection: TimelineChipSelection = TimelineChipSelection.Default,
        localityByPhotoId: Map<Long, String> = emptyMap(),
    ): TimelineUiState {
        // Always hides screenshots, uses the default video sort and regroups from scratch.
        val core = buildGridCore(
            photos = photos,
            chipSelection = chipSelection,
            alwaysHideScreenshots = true,
            stableChipCountsDuringScan = false,
        )
        return buildUiStateFromCore(
            core = core,
            localityByPhotoId = localityByPhotoId,
        )
    }

    /**
     * True when any member of the expanded duplicate group was newly hidden, even if this photo
     * already was.
     */
    suspend fun markHidden(photoId: Long): Boolean =
        markHiddenBatch(listOf(photoId)).isNotEmpty()

    // Hides the photos together with their duplicate-group members and returns the newly hidden media ids.
    suspend fun markHiddenBatch(photoIds: List<Long>): List<Long> {
        if (photoIds.isEmpty()) return emptyList()
        val expanded = expandDuplicateGroupMediaIds(photoIds)
        // One timestamp is shared by every photo hidden in this batch.
        val now = System.currentTimeMillis()
        val updates = expanded.mapNotNull { photoId ->
            val entity = assetDao.getById(photoId) ?: createStubEntity(photoId)
            // Missing rows with no stub, and rows already hidden, are skipped, so an earlier hide
            // keeps its timestamp and is not reported again.
            if (entity == null || entity.userHiddenAtMillis != null) null
            else entity.copy(userHiddenAtMillis = now)
        }
        // Nothing newly hidden means no write, no window patch and an empty result, which makes
        // markHidden return false.
        if (updates.isEmpty()) return emptyList()
        assetDao.upsertAll(updates)
        val hiddenTimes = updates.associate { entity ->
            entity.mediaId to (entity.userHiddenAtMillis ?: now)
        }
        // Only photos in the in-memory window are patched; the others change only in the database.
        val patches = _timelinePhotos.value.mapNotNull { photo ->
            hiddenTimes[photo.id]?.let { ts -> photo.copy(userHiddenAtMillis = ts) }
        }
        applyWindowPatches(patches)
        refreshCrossCutChipCounts()
        return updates.map { it.mediaId }
    }

    fun applyWindowPatches(patches: List<TimelinePhoto>) {
        if (patches.isEmpty()) return
        // If patches repeat an id, the last one wins.
        val byId = patches.associateBy { it.id }
        val list = _timelinePhotos.value
        // Leave the list untouched when no patch matches a loaded photo.
        if (list.isEmpty() || list.none { byId.containsKey(it.id) }) return
        _timelinePhotos.value = list.map { photo -> byId[photo.id] ?: photo }
    }
}
