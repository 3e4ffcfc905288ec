package com.sysatra.feature.timeline

import com.sysatra.feature.common.PhotoLibraryPermissionManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

@Singleton
class TimelineRepository @Inject constructor(
    internal val mediaStoreRepository: MediaStoreRepository,
    private val permissionManager: PhotoLibraryPermissionManager,
    private val chipCountsStore: TimelineChipCountsMetaStore,
    private val scope: CoroutineScope,
) {

    private companion object

    @Volatile
    private var membershipCache: LibraryMembership? = null

    private val _timelinePhotos = MutableStateFlow<List<TimelinePhoto>>(emptyList())

    /** Library-wide chip counts, kept apart from the timeline photo window. */
    private val _libraryChipCounts = MutableStateFlow(TimelineLibraryChipCounts())

    /** Device MediaStore accessible count. */
    private val _accessibleMediaCount = MutableStateFlow(0)

    fun markConfirmedPlaces(mediaIds: Collection<Long>, confirmed: Boolean) {
        val ids = mediaIds.toSet()
        if (ids.isEmpty()) return
        // Only an already loaded cache is edited; a null cache stays null.
        membershipCache = membershipCache?.let { cached ->
            val currentConfirmed = membershipCache?.confirmedMediaIds.orEmpty()
            cached.copy(
                confirmedMediaIds = if (confirmed) currentConfirmed + ids else currentConfirmed - ids,
            )
        }
        val flow = _timelinePhotos
        // Patches photos already in the window so the flag changes without a reload.
        flow.value = flow.value.map { photo ->
            if (photo.id in ids) photo.copy(hasConfirmedPlace = confirmed) else photo
        }
    }

    internal suspend fun reloadHeadIntoWindow() {
        // Without read access the window stays as it is.
        if (!permissionManager.hasUsableReadAccess()) return
        val fresh = loadBootHeadPhotos()
        val current = _timelinePhotos.value
        // An empty window takes the head as is, with no merge.
        if (current.isEmpty()) {
            _timelinePhotos.value = fresh
            refreshAccessibleCount()
            return
        }
        // Window ids missing from the fresh head may simply be older than the head, so MediaStore
        // is asked which still exist; only ids it no longer reports are dropped.
        val absent = TimelineHeadWindowMerge.idsAbsentFromHead(current, fresh)
        // With nothing absent the IO query is skipped.
        val presentAbsent = if (absent.isEmpty()) {
            emptySet()
        } else {
            withContext(Dispatchers.IO) {
                mediaStoreRepository.presentMediaIds(absent)
            }
        }
        val idsMissingFromMediaStore = TimelineHeadWindowMerge.missingIds(absent, presentAbsent)
        _timelinePhotos.value = TimelineHeadWindowMerge.merge(
            current = current,
            head = fresh,
            idsMissingFromMediaStore = idsMissingFromMediaStore,
        )
        refreshAccessibleCount()
    }

    private fun refreshAccessibleCount() {
        _accessibleMediaCount.value =
            if (!permissionManager.hasUsableReadAccess()) {
                0
            } else {
                mediaStoreRepository.countAccessibleMedia().total
            }
    }

    private suspend fun publishChipCountsForColdStart() {
        val accessible = mediaStoreRepository.countAccessibleMedia()
        _accessibleMediaCount.value = accessible.total
        val expected = accessible.total
        val meta = chipCountsStore.load()
        if (meta != null && TimelineChipCountsPolicy.isAuthoritative(meta, expected)) {
            publishLibraryChipCounts(meta.toCounts(), true)
            return
        }
        // When the window is smaller than the library, counts derived from it would undercount, so
        // MediaStore totals are used; with zero media nothing is published and earlier counts
        // stay.
        if (!TimelineChipCountsPolicy.windowIsCompleteLibrary(_timelinePhotos.value.size, expected)) {
            if (expected > 0) {
                publishLibraryChipCounts(
                    TimelineChipCountsPolicy.fromMediaStoreCount(accessible),
                    true,
                )
            }
            return
        }
        val counts = computeChipCountsFromPhotos(_timelinePhotos.value)
        publishLibraryChipCounts(counts, true)
        persistChipCountsIfComplete(_libraryChipCounts.value, expected)
    }

    private suspend fun backfillChipCountsIfNeeded() {
        if (!permissionManager.hasUsableReadAccess()) return
        val accessible = mediaStoreRepository.countAccessibleMedia()
        val expected = accessible.total
        _accessibleMediaCount.value = expected
        val meta = chipCountsStore.load()
        if (meta != null && TimelineChipCountsPolicy.isAuthoritative(meta, expected)) {
            publishLibraryChipCounts(meta.toCounts(), true)
            return
        }
        // With no accessible media no scan runs and stored meta is left untouched.
        if (expected <= 0) {
            return
        }
        membershipCache = null
        val backfill = accumulateChipCountsPaged(expected)
        val scanned = backfill.scanned
        // A scan that covered fewer items than expected is neither published nor saved, so partial
        // counts never become stored meta.
        if (!TimelineChipCountsPolicy.isAuthoritative(scanned, expected)) {
            return
        }
        val finalCounts = backfill.counts
        publishLibraryChipCounts(finalCounts, true)
        chipCountsStore.save(TimelineChipCountsMeta.from(_libraryChipCounts.value, expected))
    }

}
