/*
 * Owns the timeline's in-memory state: the window of merged photos, the library-wide chip counts
 * and the accessible MediaStore count, each published as a StateFlow. MediaStore pages are joined
 * with indexed database rows, duplicate-group sizes and membership sets through mergeMediaPage
 * before they enter the window. Background coroutines started at construction publish a boot head,
 * then follow library invalidations, scan completion and a paged chip-count backfill. User
 * mutations write asset rows first and then patch the window by id. Deletion purges are serialized
 * by one mutex and head reloads by another.
 */
package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.core.database.DuplicatePairRejectDao
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.PrintMarkService
import com.sysatra.core.database.PrintQueueDao
import com.sysatra.core.database.PublishedRecordDao
import com.sysatra.core.database.SessionAssetPlaceDao
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.PersonClusterShareStore
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.feature.albums.AlbumLifecycleBatchStore
import com.sysatra.feature.albums.AlbumsDerivedSnapshotStore
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import com.sysatra.feature.common.PrintingBadgeStore
import com.sysatra.feature.shared.ContentIdentityPreparer
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import com.sysatra.core.database.getTimelineProjectionByMediaIdsSafe
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.TimelineColdStartFirstThumbGate
import kotlinx.coroutines.withContext
import com.sysatra.feature.common.GridScrollPerformanceGate
import kotlin.math.max
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.withLock
import com.sysatra.core.database.deleteBatchSafe
import com.sysatra.core.database.deleteByMediaIdsSafe
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.database.EmptyNamedPersonRetention
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.clusterMediaLinksForMediaIdsSafe
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.DuplicatePairKey
import com.sysatra.core.database.DuplicatePairRejectEntity
import com.sysatra.core.database.PrintQueueAdd
import com.sysatra.core.database.PrintQueueAddOutcome
import com.sysatra.ml.mobileclip.ClipEmbeddingBlob
import javax.inject.Named

/**
 * Scrolling is tested first, so scanning while scrolling still gives 350 ms. The delay is 0 only
 * when neither is true.
 */
fun timelinePhotosDebounceMs(isScanning: Boolean, isScrolling: Boolean): Long = when {
    isScrolling -> 350L   // 滚动中
    isScanning -> 250L    // 扫描中
    else -> 0L            // 静止：即时响应
}

/**
 * One instance per injection component. All mutable state lives in private StateFlows and the
 * membership cache, so every write to it goes through this class.
 */
@Singleton
class TimelineRepository @Inject constructor(
    internal val mediaStoreRepository: MediaStoreRepository,
    private val scanProgressStore: LibraryScanProgressStore,
    private val printingBadgeStore: PrintingBadgeStore,
    private val printMarkService: PrintMarkService,
    private val profilePreferences: ProfilePreferencesStore,
    private val permissionManager: PhotoLibraryPermissionManager,
    private val albumLifecycleBatchStore: AlbumLifecycleBatchStore,
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    private val shareStore: PersonClusterShareStore,
    private val tokenStore: AuthTokenStore,
    private val chipCountsStore: TimelineChipCountsMetaStore,
    private val identityPreparer: ContentIdentityPreparer,
    private val albumMembershipStore: AlbumMembershipLocalStore,
    database: SysaTraDatabase,
) {
    private companion object {
        @Deprecated("")
        const val INDEXING_DEBOUNCE_MS = 250L
        private const val LOCAL_ME_SCOPE = "local"
        @Deprecated("")
        const val SCROLL_INDEXING_DEBOUNCE_MS = 350L
        private const val TAG = "TimelineDeletionPurge"

        /**
         * Page size for the chip-count backfill. It is also the threshold for deciding that a page
         * came back short.
         */
        const val TIMELINE_PAGE_SIZE = 200
    }

    /**
     * Null means no complete snapshot has been taken yet. It is Volatile because it is read and
     * replaced from coroutines on Default and IO threads.
     */
    @Volatile
    private var membershipCache: LibraryMembership? = null

    private val assetDao = database.localAssetDao()
    private val sessionAssetPlaceDao = database.sessionAssetPlaceDao()
    private val printQueueDao = database.printQueueDao()
    private val personClusterDao = database.personClusterDao()
    private val photoFaceDao = database.photoFaceDao()
    private val publishedRecordDao = database.publishedRecordDao()
    private val duplicatePairRejectDao = database.duplicatePairRejectDao()
    /**
     * Parent of every init coroutine. The SupervisorJob keeps one failing child from cancelling
     * its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Serializes every purge of deleted assets.
    private val deletionPurgeMutex = Mutex()

    // Serializes head reloads into the timeline window.
    private val reloadMutex = Mutex()

    /**
     * Starts collecting at construction and holds an empty set until the DAO's first emission, so
     * chip counts computed before that treat nothing as published.
     */
    val publishedMediaIds: StateFlow<Set<String>> = publishedRecordDao.observeDistinctPublishedRefs()
        .map { it.toSet() }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())

    /**
     * The window: newest-first photos shown by the timeline. It is written by the boot head, head
     * reloads, appends, replacements, patches and removals.
     */
    private val _timelinePhotos = MutableStateFlow<List<TimelinePhoto>>(emptyList())
    val timelinePhotos: StateFlow<List<TimelinePhoto>> = _timelinePhotos.asStateFlow()

    /** Library-wide chip counts, kept apart from the timeline photo window. */
    private val _libraryChipCounts = MutableStateFlow(TimelineLibraryChipCounts())

    val libraryChipCounts: StateFlow<TimelineLibraryChipCounts> = _libraryChipCounts.asStateFlow()

    /**
     * False until the first publishLibraryChipCounts call. Every call in this class passes true,
     * so once set it stays true.
     */
    private val _libraryCountsReady = MutableStateFlow(false)
    val libraryCountsReady: StateFlow<Boolean> = _libraryCountsReady.asStateFlow()

    /** Device MediaStore accessible count. */
    private val _accessibleMediaCount = MutableStateFlow(0)

    val accessibleMediaCount: StateFlow<Int> = _accessibleMediaCount.asStateFlow()

    /**
     * Re-exposes the profile preference that the chip-count paths below read with first().
     */
    internal val alwaysHideScreenshotsFlow = profilePreferences.alwaysHideScreenshotsFlow

    /**
     * Four independent coroutines. The only ordering between them comes from the boot gate and the
     * background-work gate they wait on.
     */
    init {
        // Cold start: publish the head first, open the boot gate even on failure, then the chip counts.
        scope.launch {
            try {
                publishBootHead()
            } catch (e: Throwable) {
                Log.w(TAG, "bootHead failed", e)
            }
            // Runs after the try block, so the invalidation collector below is released even when
            // the head load throws.
            TimelineColdStartBootGate.markHeadPublished()
            try {
                publishChipCountsForColdStart()
            } catch (e: Throwable) {
                Log.w(TAG, "chip counts cold start failed", e)
            }
        }
        // Library invalidations are only followed once the boot head is out.
        scope.launch {
            TimelineColdStartBootGate.waitUntilHeadPublished()
            mediaStoreRepository.observeLibraryInvalidations().collect {
                // Launches a child per invalidation, so several can run at once. Head reloads
                // queue on reloadMutex, but chip refreshes and count refreshes may overlap.
                launch {
                    refreshCrossCutChipCounts()
                    reloadHeadIntoWindow()
                    refreshAccessibleCount()
                }
            }
        }
        scope.launch {
            // The paged backfill starts only after this gate opens. Its failures are logged and
            // are not retried here.
            TimelineColdStartBackgroundWorkGate.waitUntilReady()
            try {
                backfillChipCountsIfNeeded()
            } catch (e: Throwable) {
                Log.w(TAG, "chip counts backfill failed", e)
            }
        }
        scope.launch {
            // Ensures a completed scan triggers one refresh. Repeated completed emissions are
            // ignored until a running or unfinished scan resets this flag.
            var hadScanCompleted = false
            scanProgressStore.progress.collect { progress ->
                when {
                    // Checked first, so an emission that is running and also reports complete only
                    // resets the flag. Example: running, complete, complete, running, complete
                    // triggers two refreshes.
                    progress.isRunning -> hadScanCompleted = false
                    progress.isOrganizingComplete && !hadScanCompleted -> {
                        hadScanCompleted = true
                        launch {
                            // Unlike the invalidation path, the head reloads here before the chip
                            // counts refresh.
                            reloadHeadIntoWindow()
                            refreshCrossCutChipCounts()
                            refreshAccessibleCount()
                        }
                    }
                    !progress.isOrganizingComplete -> {
                        hadScanCompleted = false
                    }
                }
            }
        }
    }

    /**
     * An empty head leaves the current window untouched and fulfils the first-thumbnail gate
     * directly. A non-empty head replaces the window.
     */
    private suspend fun publishBootHead() {
        val head = loadBootHeadPhotos()
        if (head.isNotEmpty()) _timelinePhotos.value = head
        else TimelineColdStartFirstThumbGate.fulfill()
        refreshAccessibleCount()
    }

    /**
     * Shared by the boot path and every head reload. It loads the 300 newest items, or returns an
     * empty list without usable read access.
     */
    private suspend fun loadBootHeadPhotos(): List<TimelinePhoto> =
        withContext(Dispatchers.IO) {
            if (!permissionManager.hasUsableReadAccess()) return@withContext emptyList()
            val media =
                mediaStoreRepository.loadHeadPhotos(300)
            mergeMediaPage(media)
        }

    /**
     * A null chip means All. Loads the first 300 items of that chip's query with no cursor and
     * does not touch the window.
     */
    suspend fun loadChipHead(chip: TimelineLibraryChip?): List<TimelinePhoto> =
        withContext(Dispatchers.IO) {
            if (!permissionManager.hasUsableReadAccess()) return@withContext emptyList()
            val media =
                mediaStoreRepository.loadPhotosPage(
                    300,
                    null,
                    TimelineMediaQueryKind.forChip(chip ?: TimelineLibraryChip.All),
                )
            mergeMediaPage(media)
        }

    /**
     * Images and videos page with separate cursors. The merged page is returned for the caller to
     * pass to appendToWindow or replaceWindow.
     */
    suspend fun loadMergedPage(
        afterImages: TimelineMediaCursor?,
        afterVideos: TimelineMediaCursor?,
        limit: Int,
        chip: TimelineLibraryChip? = TimelineLibraryChip.All,
    ): List<TimelinePhoto> =
        withContext(Dispatchers.IO) {
            if (!permissionManager.hasUsableReadAccess()) return@withContext emptyList()
            val media =
                mediaStoreRepository.loadPhotosPage(
                    limit = limit,
                    kind = TimelineMediaQueryKind.forChip(chip ?: TimelineLibraryChip.All),
                    afterImages = afterImages,
                    afterVideos = afterVideos,
                )
            mergeMediaPage(media)
        }

    /**
     * Drops page items whose id is already in the window, then re-sorts the whole list by
     * dateTakenMillis and id, both descending. Example: window ids 5 and 4 plus a page of 4 and 3
     * adds only 3. A page that adds nothing leaves the window as it is.
     */
    fun appendToWindow(page: List<TimelinePhoto>) {
        if (page.isEmpty()) return
        val existing = _timelinePhotos.value
        val seen = existing.asSequence().map { it.id }.toHashSet()
        val added = page.filter { it.id !in seen }
        if (added.isEmpty()) return
        _timelinePhotos.value =
            (existing + added).sortedWith(
                compareByDescending<TimelinePhoto> { it.dateTakenMillis }.thenByDescending { it.id },
            )
    }

    /**
     * Sets the window verbatim, with no de-duplication or sorting.
     */
    fun replaceWindow(photos: List<TimelinePhoto>) {
        _timelinePhotos.value = photos
    }

    /**
     * Joins one MediaStore page with its indexed rows, the library-wide duplicate-group sizes, the
     * printing badge ids and the membership snapshot. An empty page returns before any database
     * query.
     */
    private suspend fun mergeMediaPage(media: List<MediaPhotoItem>): List<TimelinePhoto> {
        if (media.isEmpty()) return emptyList()
        val ids = media.map { it.id }
        val rows = assetDao.getTimelineProjectionByMediaIdsSafe(ids)

        val memberCounts = assetDao.getDuplicateGroupMemberCounts()
        // If a group id repeats in the query result, the later count wins.
        val memberCountByGroupId =
            buildMap<String, Int> {
                for (item in memberCounts) {
                    put(item.groupId, item.memberCount)
                }
            }
        val membership = membershipSnapshot()

        return TimelineIndexedMerger.merge(
            mediaItems = media,
            indexed = rows,
            printingBadgeMediaIds = printingBadgeStore.mediaIds.value,
            authoritativeDuplicateCountsByGroupId = memberCountByGroupId,
            confirmedMediaIds = membership.confirmedMediaIds,
            albumMemberLocalIds = membership.albumMemberLocalIds,
        )
    }

    // Cached after the first load in which both sources succeed; a failing source contributes an
    // empty set and is read again next time.
    private suspend fun membershipSnapshot(): LibraryMembership {
        membershipCache?.let { return it }

        // Asset refs that do not parse as a Long are dropped rather than failing the whole set.
        val confirmed =
            runCatching {
                sessionAssetPlaceDao.getAll()
                    .mapNotNull { it.assetRef.toLongOrNull() }
                    .toSet()
            }.getOrNull()

        val albumMemberIds =
            runCatching {
                albumMembershipStore.visibleAlbumMemberLocalIds()
            }.getOrNull()

        val snapshot =
            LibraryMembership(
                confirmedMediaIds = confirmed.orEmpty(),
                albumMemberLocalIds = albumMemberIds.orEmpty(),
            )
        if (confirmed != null && albumMemberIds != null) membershipCache = snapshot
        return snapshot
    }

    /**
     * Keeps the cached membership and the window consistent without a reload. The cache is patched
     * only when one exists, because a null cache is rebuilt from the database on next use.
     * Example: confirmed false with ids 2 and 3 removes both from confirmedMediaIds and sets
     * hasConfirmedPlace false on those window photos.
     */
    fun markConfirmedPlaces(mediaIds: Collection<Long>, confirmed: Boolean) {
        val ids = mediaIds.toSet()
        if (ids.isEmpty()) return
        membershipCache = membershipCache?.let { cached ->
            val currentConfirmed = cached.confirmedMediaIds
            cached.copy(
                confirmedMediaIds = if (confirmed) currentConfirmed + ids else currentConfirmed - ids,
            )
        }
        val flow = _timelinePhotos
        flow.value = flow.value.map { photo ->
            if (photo.id in ids) photo.copy(hasConfirmedPlace = confirmed) else photo
        }
    }

    /**
     * Entry point for init, the collectors and invalidations. The mutex keeps two reloads from
     * merging against the same stale window.
     */
    internal suspend fun reloadHeadIntoWindow() {
        reloadMutex.withLock { reloadHeadIntoWindowLocked() }
    }

    private suspend fun reloadHeadIntoWindowLocked() {
        if (!permissionManager.hasUsableReadAccess()) return
        val fresh = loadBootHeadPhotos()
        val current = _timelinePhotos.value
        // An empty window takes the fresh head whole, with no MediaStore presence check.
        if (current.isEmpty()) {
            _timelinePhotos.value = fresh
            refreshAccessibleCount()
            return
        }
        // Only window ids missing from the fresh head are checked against MediaStore, so the
        // presence query is skipped when the head covers the window.
        val absent = TimelineHeadWindowMerge.idsAbsentFromHead(current, fresh)
        val presentAbsent = if (absent.isEmpty()) {
            emptySet()
        } else {
            withContext(Dispatchers.IO) {
                mediaStoreRepository.presentMediaIds(absent)
            }
        }
        val idsMissingFromMediaStore = TimelineHeadWindowMerge.missingIds(absent, presentAbsent)
        // update applies the merge to the latest window rather than to current, since appends or
        // patches may land while the IO calls run.
        _timelinePhotos.update { latest ->
            TimelineHeadWindowMerge.merge(
                current = latest,
                head = fresh,
                missingIds = idsMissingFromMediaStore,
            )
        }
        refreshAccessibleCount()
    }

    /**
     * Not suspending, so countAccessibleMedia runs on whichever thread calls this. Without usable
     * read access the count is 0.
     */
    private fun refreshAccessibleCount() {
        _accessibleMediaCount.value =
            if (!permissionManager.hasUsableReadAccess()) {
                0
            } else {
                mediaStoreRepository.countAccessibleMedia().total
            }
    }

    /**
     * Picks one of three sources. First, stored counts that TimelineChipCountsPolicy accepts as
     * authoritative for the current MediaStore total. Second, counts derived from the MediaStore
     * total when the window is not the complete library. Third, counts computed from the window,
     * which are then stored. With a total of 0 and an incomplete window, nothing is published and
     * the ready flag keeps its value.
     */
    private suspend fun publishChipCountsForColdStart() {
        val accessible = mediaStoreRepository.countAccessibleMedia()
        _accessibleMediaCount.value = accessible.total
        val expected = accessible.total
        val meta = chipCountsStore.load()
        if (meta != null && TimelineChipCountsPolicy.isAuthoritative(meta, expected)) {
            publishLibraryChipCounts(meta.toCounts(), true)
            return
        }
        if (!TimelineChipCountsPolicy.windowIsCompleteLibrary(_timelinePhotos.value.size, expected)) {
            if (expected > 0) {
                publishLibraryChipCounts(
                    TimelineChipCountsPolicy.fromMediaStoreCount(accessible),
                    true,
                )
            }
            return
        }
        val hideScreenshots = profilePreferences.alwaysHideScreenshotsFlow.first()
        val counts = computeChipCountsFromPhotos(_timelinePhotos.value, hideScreenshots)
        publishLibraryChipCounts(counts, true)
        // Persists the published value, which already carries the cross-cut enrichment, rather
        // than the raw computed counts.
        persistChipCountsIfComplete(_libraryChipCounts.value, expected)
    }

    /**
     * Background path run after the backfill gate. It reuses authoritative stored counts;
     * otherwise it scans the whole library page by page. The result is published and stored only
     * when the scanned total is authoritative for the expected count, so a short or interrupted
     * scan publishes nothing.
     */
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
        if (expected <= 0) {
            return
        }
        // Cleared so the scan's first page rebuilds membership from the database instead of
        // reusing a snapshot.
        membershipCache = null
        val backfill = accumulateChipCountsPaged(expected)
        val scanned = backfill.scanned
        if (!TimelineChipCountsPolicy.isAuthoritative(scanned, expected)) {
            return
        }
        val finalCounts = backfill.counts
        publishLibraryChipCounts(finalCounts, true)
        chipCountsStore.save(TimelineChipCountsMeta.from(_libraryChipCounts.value, expected))
    }

    /** Full scan in page-sized batches, waiting for the grid to stop scrolling before each page. */
    private suspend fun accumulateChipCountsPaged(
        expectedPhotoCount: Int,
    ): ChipCountBackfill {
        var aggregate = TimelineLibraryChipCounts()
        // Read once, so the whole scan uses one screenshot setting and one published-id snapshot.
        val hideScreenshotsFromTimeline = profilePreferences.alwaysHideScreenshotsFlow.first()
        val publishedIds = publishedMediaIds.value
        val isPublished = { photo: TimelinePhoto ->
            publishedIds.contains(photo.id.toString()) ||
                photo.serverFingerprintId?.let(publishedIds::contains) == true
        }

        var scanned = 0
        var imagesCursor: TimelineMediaCursor? = null
        var videosCursor: TimelineMediaCursor? = null

        // scanned counts raw MediaStore items before filtering, which keeps it comparable with the
        // expected total.
        while (scanned < expectedPhotoCount) {
            GridScrollPerformanceGate.waitUntilIdle()
            val media = mediaStoreRepository.loadPhotosPage(
                limit = TIMELINE_PAGE_SIZE,
                kind = TimelineMediaQueryKind.All,
                afterImages = imagesCursor,
                afterVideos = videosCursor,
            )
            if (media.isEmpty()) break

            val merged = mergeMediaPage(media)
            val filtered = TimelineRecordQuery.filterPhotos(
                photos = merged,
                alwaysHideScreenshots = hideScreenshotsFromTimeline,
            )
            aggregate = addChipCounts(
                aggregate,
                TimelineLibraryChipCounts.compute(filtered, isPublished),
            )
            scanned += media.size

            val nextImagesCursor = TimelineMediaCursor.fromOldestAddedImagesMedia(media)
            val nextVideosCursor = TimelineMediaCursor.fromOldestAddedVideosMedia(media)
            if (nextImagesCursor == null && nextVideosCursor == null) break

            // Ends when neither kind filled a page. For example, 150 images and 50 videos give
            // counts below 200 for both kinds.
            val imagePageExhausted = media.count { !it.isVideo } < TIMELINE_PAGE_SIZE
            val videoPageExhausted = media.count { it.isVideo } < TIMELINE_PAGE_SIZE
            if (imagePageExhausted && videoPageExhausted) break

            // A kind absent from this page keeps its previous cursor.
            imagesCursor = nextImagesCursor ?: imagesCursor
            videosCursor = nextVideosCursor ?: videosCursor
        }

        return ChipCountBackfill(aggregate, scanned)
    }

    private suspend fun persistChipCountsIfComplete(
        counts: TimelineLibraryChipCounts,
        expectedPhotoCount: Int,
    ) {
        // Nothing is stored when the total is 0 or less.
        if (counts.all <= 0) return
        // The stored snapshot count is never below counts.all: expected 90 with all 100 stores
        // 100.
        chipCountsStore.save(
            TimelineChipCountsMeta.from(
                counts = counts,
                snapshotCount = expectedPhotoCount.coerceAtLeast(counts.all),
            ),
        )
    }

    private fun computeChipCountsFromPhotos(
        photos: List<TimelinePhoto>,
        alwaysHideScreenshots: Boolean,
    ): TimelineLibraryChipCounts {
        // A photo counts as published when its id as a string, or its server fingerprint, is in
        // the snapshot taken here.
        val publishedIds = publishedMediaIds.value
        // Screenshots follow the given flag, matching the profile preference used by the paged
        // scan.
        val filtered = TimelineRecordQuery.filterPhotos(
            photos = photos,
            alwaysHideScreenshots = alwaysHideScreenshots,
        )
        return TimelineLibraryChipCounts.compute(filtered) { photo ->
            publishedIds.contains(photo.id.toString()) ||
                photo.serverFingerprintId?.let(publishedIds::contains) == true
        }
    }

    /**
     * Field-by-field sum used to accumulate backfill pages. A field added to
     * TimelineLibraryChipCounts but not listed here would take its default value in every sum.
     */
    private fun addChipCounts(
        left: TimelineLibraryChipCounts,
        right: TimelineLibraryChipCounts,
    ) = TimelineLibraryChipCounts(
        all = left.all + right.all,
        favorites = left.favorites + right.favorites,
        photos = left.photos + right.photos,
        livePhotos = left.livePhotos + right.livePhotos,
        video = left.video + right.video,
        screenshots = left.screenshots + right.screenshots,
        documentsAndIDs = left.documentsAndIDs + right.documentsAndIDs,
        lowQuality = left.lowQuality + right.lowQuality,
        thumbnails = left.thumbnails + right.thumbnails,
        unplaced = left.unplaced + right.unplaced,
        notInAlbum = left.notInAlbum + right.notInAlbum,
        duplicates = left.duplicates + right.duplicates,
        published = left.published + right.published,
    )

    /**
     * Counts are enriched and written before the ready flag, so a reader that sees ready true also
     * sees the enriched counts.
     */
    private suspend fun publishLibraryChipCounts(
        counts: TimelineLibraryChipCounts,
        countsReady: Boolean,
    ) {
        _libraryChipCounts.value = enrichCrossCutChipCounts(counts)
        _libraryCountsReady.value = countsReady
    }

    /**
     * No-op until counts with content have been published, so it never publishes a bare enrichment
     * on top of empty defaults. Otherwise it re-enriches the current value.
     */
    internal suspend fun refreshCrossCutChipCounts() {
        val current = _libraryChipCounts.value
        if (!current.hasAnyContentCount) return
        _libraryChipCounts.value = enrichCrossCutChipCounts(current)
    }

    private suspend fun enrichCrossCutChipCounts(
        counts: TimelineLibraryChipCounts,
    ): TimelineLibraryChipCounts {
        // Each query falls back to 0 on failure, which leaves the incoming count in place through
        // max.
        val visibleFavorites = runCatching { assetDao.countVisibleFavorites() }.getOrDefault(0)
        val visibleDuplicates = runCatching { assetDao.countVisibleDuplicateMembers() }.getOrDefault(0)
        // Only favorites and duplicates are adjusted, each to the larger of the incoming count and
        // the database count. Favorites 12 with 15 from the database becomes 15.
        return counts.copy(
            favorites = max(counts.favorites, visibleFavorites),
            duplicates = max(counts.duplicates, visibleDuplicates),
        )
    }

    fun observeTimelinePhotos(): Flow<List<TimelinePhoto>> = timelinePhotos

    fun observeAccessibleMediaCount(): Flow<Int> = accessibleMediaCount

    /**
     * Derives everything one grid render needs from a photo list: base records, optional
     * scan-stable records for counting, the normalized chip selection, grid and viewer lists, and
     * chip counts. Both photo lists are filtered from the base records, and totalMediaCount is the
     * unfiltered input size.
     */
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
        // A second filtered pool is built only when counts must stay stable during a scan;
        // otherwise both pools are the same list.
        val chipStableRecords = if (stableChipCountsDuringScan) {
            TimelineRecordQuery.filterPhotos(
                photos = photos,
                alwaysHideScreenshots = alwaysHideScreenshots,
                stableDuringScan = true,
            )
        } else {
            baseRecords
        }
        val normalizedSelection = chipSelection.normalizedForCurrentProduct()
        // One snapshot of published ids backs the grid, viewer and count calls, so all three agree
        // with each other.
        val publishedSnapshot = publishedMediaIds.value
        val aiEligibleIds: (TimelinePhoto) -> Boolean = { photo ->
            val sid = photo.serverFingerprintId
            photo.id.toString() in publishedSnapshot ||
                (sid != null && sid in publishedSnapshot)
        }
        val gridPhotos = TimelineLibraryChipFilter.photosForGrid(
            photos = baseRecords,
            selection = normalizedSelection,
            isPublished = aiEligibleIds,
            videoSortOrder = videoSortOrder,
        )
        val viewerPhotos = TimelineLibraryChipFilter.photosForViewer(
            photos = baseRecords,
            selection = normalizedSelection,
            isPublished = aiEligibleIds,
            videoSortOrder = videoSortOrder,
        )
        val chipCounts = TimelineChipCountPolicy.resolveLibraryChipCounts(
            stablePool = chipStableRecords,
            actualPool = baseRecords,
            stableChipCountsDuringScan = stableChipCountsDuringScan,
            isPublished = aiEligibleIds,
        )
        // The headline number is the count for the selected chip, not the size of the grid list.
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

    /**
     * Section building tries the cheapest valid route. Flat video sections are used when
     * shouldUseDurationDesc accepts the selection and sort. A filter-change patch is used when
     * previous sections exist and the change is filter-only or the delta is empty. A grid-change
     * patch is used for a non-empty delta. Otherwise the photos get a full day grouping. Either
     * patch returning null falls back to the full grouping.
     */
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
            shouldUseDurationDesc(core.chipSelection, core.videoSortOrder) ->
                TimelineSectionFormatter.flatVideoSections(core.gridPhotos)
            previousSections != null &&
                (filterOnlyChange || (delta != null && delta.isEmpty)) ->
                TimelineSectionFormatter.patchSectionsFromFilterChange(
                    previousSections = previousSections,
                    nextGridPhotos = core.gridPhotos,
                    localityByPhotoId = localityByPhotoId,
                ) ?: groupByDay(core.gridPhotos, localityByPhotoId)
            previousSections != null && delta != null && !delta.isEmpty ->
                TimelineSectionFormatter.patchSectionsFromGridChange(
                    previousSections = previousSections,
                    nextGridPhotos = core.gridPhotos,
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

    /**
     * Convenience path with screenshots hidden, no scan-stable counts and no previous sections.
     * Sections are always built in full unless the duration-sorted video layout applies.
     */
    fun buildUiState(
        photos: List<TimelinePhoto>,
        chipSelection: TimelineChipSelection = TimelineChipSelection.Default,
        localityByPhotoId: Map<Long, String> = emptyMap(),
    ): TimelineUiState {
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
     * True only when at least one row, duplicate-group members included, was newly hidden.
     */
    suspend fun markHidden(photoId: Long): Boolean =
        markHiddenBatch(listOf(photoId)).isNotEmpty()

    // Hides the photos together with their duplicate-group members and returns the newly hidden media ids.
    suspend fun markHiddenBatch(photoIds: List<Long>): List<Long> {
        if (photoIds.isEmpty()) return emptyList()
        val expanded = expandDuplicateGroupMediaIds(photoIds)
        val now = System.currentTimeMillis()
        // Rows already hidden are skipped, so their original time is kept. Ids without a row get a
        // MediaStore stub, and ids unknown to both are dropped. All new rows share one timestamp.
        val updates = expanded.mapNotNull { photoId ->
            val entity = assetDao.getById(photoId) ?: createStubEntity(photoId)
            if (entity == null || entity.userHiddenAtMillis != null) null
            else entity.copy(userHiddenAtMillis = now)
        }
        if (updates.isEmpty()) return emptyList()
        assetDao.upsertAll(updates)
        val hiddenTimes = updates.associate { entity ->
            entity.mediaId to (entity.userHiddenAtMillis ?: now)
        }
        // Only photos currently in the window are patched; hidden rows outside it change in the
        // database alone.
        val patches = _timelinePhotos.value.mapNotNull { photo ->
            hiddenTimes[photo.id]?.let { ts -> photo.copy(userHiddenAtMillis = ts) }
        }
        applyWindowPatches(patches)
        // Re-runs the favorite and duplicate enrichment after the write.
        refreshCrossCutChipCounts()
        return updates.map { it.mediaId }
    }

    /**
     * Replaces window photos by id and never inserts. Patches whose id is not in the window are
     * ignored, and when none match no new list is published.
     */
    fun applyWindowPatches(patches: List<TimelinePhoto>) {
        if (patches.isEmpty()) return
        val byId = patches.associateBy { it.id }
        val list = _timelinePhotos.value
        if (list.isEmpty() || list.none { byId.containsKey(it.id) }) return
        _timelinePhotos.value = list.map { photo -> byId[photo.id] ?: photo }
    }

    /**
     * Core delete handler. Purges the given assets under the deletion mutex, drops them from the
     * timeline window, optionally refreshes MediaStore ([refreshMediaStore]) and then notifies the
     * album list.
     */
    suspend fun purgeDeletedAssets(
        mediaIds: List<Long>,
        refreshMediaStore: Boolean = true,
    ) {
        // Duplicate ids are removed first, and an empty list returns before taking the lock.
        val ids = mediaIds.distinct()
        if (ids.isEmpty()) return
        // Only the database purge holds the lock. Window removal, the MediaStore refresh and the
        // album-list refresh run after it is released.
        deletionPurgeMutex.withLock {
            purgeDeletedAssetsLocked(ids)
        }
        removeFromTimelineWindow(ids)
        if (refreshMediaStore) {
            // Re-query MediaStore.
            mediaStoreRepository.refreshAccessiblePhotos()
        }
        notifyAlbumListAfterDeletion()
    }

    /**
     * Returns the IDs that are absent from MediaStore. If MediaStore cannot be queried at all,
     * nothing is reported missing (a query failure must not mean "missing").
     */
    suspend fun filterMissingFromMediaStore(mediaIds: List<Long>): List<Long> =
        withContext(Dispatchers.IO) {
            if (mediaIds.isEmpty()) return@withContext emptyList()
            val present = mediaStoreRepository.presentMediaIds(mediaIds) ?: return@withContext emptyList()
            // Example: ids 1, 2, 3 with 1 and 3 present give 2.
            mediaIds.filter { it !in present }
        }

    /**
     * Publishes a new list only when at least one listed id is in the window.
     */
    fun removeFromTimelineWindow(mediaIds: Collection<Long>) {
        if (mediaIds.isEmpty()) return
        val removeSet = mediaIds.toSet()
        val current = _timelinePhotos.value
        if (current.isEmpty()) return
        if (current.any { it.id in removeSet }) {
            _timelinePhotos.value = current.filter { it.id !in removeSet }
        }
    }

    /**
     * Catch-up for deletions that happened while the app was not running: any locally-indexed
     * asset id no longer present in a full MediaStore enumeration is purged without re-querying
     * MediaStore. No-op when read access is unusable (see
     * [LibraryDeletionCatchUp.shouldSkipWithoutReadAccess]).
     *
     * Additionally, the live timeline window is checked for rows missing from MediaStore: against
     * the full id listing when it is non-empty, otherwise in one batch via
     * [MediaStoreRepository.presentMediaIds]. Such rows are only removed from the window, not
     * purged from the DB. Returns the number of purged assets.
     */
    suspend fun applyLibraryDeletionCatchUp(): Int {
        if (LibraryDeletionCatchUp.shouldSkipWithoutReadAccess(
                permissionManager.hasUsableReadAccess(),
            )
        ) return 0
        return withContext(Dispatchers.IO) {
            // Listing, orphan detection, ghost detection and the purge all run under the deletion
            // lock, so a concurrent purgeDeletedAssets cannot interleave with them.
            val (purged, timelineGhostIds) = deletionPurgeMutex.withLock {
                val mediaStoreIds = mediaStoreRepository.loadAllMediaIds()
                val localIds = assetDao.getAllMediaIds()
                val orphanIds = LibraryDeletionCatchUp.orphanMediaIds(localIds, mediaStoreIds)
                val timelineIds = _timelinePhotos.value.map { it.id }
                // Example with a full listing of 1 and 3: a window of 1, 2 and 5 yields ghosts 2
                // and 5.
                val timelineGhosts = when {
                    mediaStoreIds.isNotEmpty() -> {
                        // Full id listing is available — check the window against it.
                        timelineIds.filter { it !in mediaStoreIds }
                    }
                    timelineIds.isEmpty() -> emptyList()
                    else -> when (val present = mediaStoreRepository.presentMediaIds(timelineIds)) {
                        null -> emptyList() // query failure must not mean "missing"
                        else -> timelineIds.filter { it !in present }
                    }
                }
                if (orphanIds.isNotEmpty()) {
                    purgeDeletedAssetsLocked(orphanIds)
                }
                (orphanIds.size) to timelineGhosts
            }
            removeFromTimelineWindow(timelineGhostIds)
            // Returns 0 and skips the album-list refresh when nothing was purged, even if ghosts
            // were removed from the window.
            if (purged == 0) {
                0
            } else {
                notifyAlbumListAfterDeletion()
                Log.i("TimelineDeletionPurge", "library deletion catch-up purged $purged")
                purged
            }
        }
    }

    /**
     * 从本地库清除已删除的资源：
     * - 清理人脸归属、资源行和打印队列
     * - 重新整理受影响的重复组与连拍组
     * - 从 AI 批次中摘除已删项
     */
    private suspend fun purgeDeletedAssetsLocked(mediaIds: List<Long>) {
        // Rows are read before deletion because their group ids and fingerprints are still needed
        // once the rows are gone.
        val deletedEntities = assetDao.getByMediaIdsSafe(mediaIds)
        val duplicateGroupIds = deletedEntities.mapNotNull { it.duplicateGroupId }.filter { it.isNotBlank() }.toSet()
        val burstGroupIds = deletedEntities.mapNotNull { it.burstGroupId }.filter { it.isNotBlank() }.toSet()
        val mediaIdsStr = mediaIds.map { it.toString() }
        val fingerprints = deletedEntities.mapNotNull { it.serverFingerprintId }.filter { it.isNotBlank() }
        // Face links are pruned before the asset rows are deleted. Groups are reconciled
        // afterwards, so the reconciler sees only surviving members.
        pruneFaceMemberships(mediaIds)
        assetDao.deleteByMediaIdsSafe(mediaIds)
        printQueueDao.deleteBatchSafe(mediaIds)
        val reconciledEntities = buildList {
            // Each affected duplicate and burst group is re-read from the database, and the
            // reconciler returns the rows to rewrite.
            duplicateGroupIds.forEach { groupId ->
                addAll(LibraryDeletionGroupReconciler.reconcileDuplicateGroup(assetDao.getByDuplicateGroupId(groupId)))
            }
            burstGroupIds.forEach { groupId ->
                addAll(LibraryDeletionGroupReconciler.reconcileBurstGroup(assetDao.getByBurstGroupId(groupId)))
            }
        }
        if (reconciledEntities.isNotEmpty()) {
            assetDao.upsertAll(reconciledEntities)
        }
        // 批次清理失败时忽略
        runCatching {
            albumLifecycleBatchStore.pruneRemovedPhotosFromAIBatches(
                mediaIdsStr,
                fingerprints
            )
        }
    }

    /**
     * 删库后同步时间线相册列表派生缓存，避免已删除呈现仍在相册栅格中。
     */
    private suspend fun notifyAlbumListAfterDeletion() {
        // A failing refresh is logged and never fails the deletion that called it.
        runCatching { derivedSnapshotStore.refreshAfterLibraryDeletion() }
            .onFailure { e ->
                Log.w("TimelineDeletionPurge", "album list refresh after deletion failed", e)
            }
    }

    suspend fun unhide(photoId: Long): Boolean =
        unhideBatch(listOf(photoId)) > 0

    /**
     * Collects the touched clusters before deleting face rows, since the links are read from those
     * rows. Each touched cluster then keeps its new face count. At zero faces, a cluster is either
     * kept with count 0 or deleted, according to EmptyNamedPersonRetention.
     */
    private suspend fun pruneFaceMemberships(mediaIds: List<Long>) {
        val touchedClusterIds = photoFaceDao.clusterMediaLinksForMediaIdsSafe(mediaIds).map { it.clusterId }.toSet()
        photoFaceDao.deleteByMediaIdsSafe(mediaIds)

        val clusters = personClusterDao.getAll()
        val sharedClusterIds = sharedClusterIds()
        // Keyed by lowercased effective display name, so names that differ only in case share one
        // list. A named cluster appears in its own list.
        val clustersByDisplayName = mutableMapOf<String, MutableList<String>>()
        clusters.forEach { cluster ->
            PersonDisplayName.effective(cluster.displayName)
                ?.lowercase()
                ?.let { key ->
                    clustersByDisplayName.getOrPut(key) { mutableListOf() }.add(cluster.clusterId)
                }
        }

        // Clusters left without faces are deleted unless the retention rule keeps them.
        touchedClusterIds.forEach { clusterId ->
            val remaining = photoFaceDao.countByClusterId(clusterId)
            if (remaining > 0) {
                personClusterDao.updateFaceCount(clusterId, remaining)
            } else {
                // The sibling lookup uses the same lowercased key. When effective yields null, the
                // sibling list is empty.
                val displayName = clusters.firstOrNull { it.clusterId == clusterId }?.displayName
                val siblingClusterIds = PersonDisplayName.effective(displayName)
                    ?.lowercase()
                    ?.let { key -> clustersByDisplayName[key] }
                    .orEmpty()
                if (EmptyNamedPersonRetention.shouldRetain(
                        displayName,
                        clusterId,
                        siblingClusterIds,
                        sharedClusterIds,
                    )
                ) {
                    personClusterDao.updateFaceCount(clusterId, 0)
                } else {
                    personClusterDao.delete(clusterId)
                }
            }
        }
    }

    private suspend fun sharedClusterIds(): Set<String> {
        // Falls back to the "local" family when no family id is known.
        val familyId = tokenStore.getFamily()?.id?.takeIf { it.isNotBlank() } ?: "local"
        return shareStore.sharedClusterIds(familyId)
    }

    /**
     * Only ids that already have a row are cleared, with no stubs and no duplicate-group
     * expansion. Returns the number of rows written.
     */
    suspend fun unhideBatch(photoIds: List<Long>): Int {
        if (photoIds.isEmpty()) return 0
        val updated = photoIds.mapNotNull { photoId ->
            assetDao.getById(photoId)?.copy(userHiddenAtMillis = null)
        }
        if (updated.isEmpty()) return 0
        assetDao.upsertAll(updated)

        val idSet = updated.map { it.mediaId }.toSet()
        applyWindowPatches(
            _timelinePhotos.value.filter { it.id in idSet }.map { it.copy(userHiddenAtMillis = null) },
        )
        return updated.size
    }

    suspend fun moveToFoldedFromHidden(photoId: Long): Boolean =
        moveToFoldedFromHiddenBatch(listOf(photoId)) > 0

    /**
     * Sets the fold override and clears the hidden time in one write. The window patch mirrors
     * this through UserScopeMutationHelper and then clears the hidden time on the photo as well.
     */
    suspend fun moveToFoldedFromHiddenBatch(photoIds: List<Long>): Int {
        if (photoIds.isEmpty()) return 0
        val updated = photoIds.mapNotNull { photoId ->
            // Photos without a stored row get a stub so the fold state can still be saved.
            val entity = assetDao.getById(photoId) ?: createStubEntity(photoId)
            entity?.copy(
                shouldFold = true,
                userMarkedAsPhoto = false,
                userOverrideRaw = UserFoldOverride.Fold.raw,
                userHiddenAtMillis = null,
            )
        }
        if (updated.isEmpty()) return 0
        assetDao.upsertAll(updated)
        val idSet = updated.map { it.mediaId }.toSet()
        applyWindowPatches(
            _timelinePhotos.value.filter { it.id in idSet }.map {
                UserScopeMutationHelper.patchPhoto(it, UserScopeMutationHelper.Action.MoveToFolded).copy(userHiddenAtMillis = null)
            },
        )
        return updated.size
    }

    /**
     * Hidden photos only, newest first by dateTakenMillis, grouped by day with the given
     * localities.
     */
    fun buildHiddenUiState(
        photos: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String> = emptyMap(),
    ): HiddenPhotosUiState {
        val hidden = TimelineRecordQuery.filterHidden(photos).sortedByDescending { it.dateTakenMillis }
        return HiddenPhotosUiState(
            hidden.size,
            groupByDay(hidden, localityByPhotoId),
            hidden,
            hidden,
        )
    }

    // Uses the server fingerprint when present; otherwise computes one locally for indexed assets.
    suspend fun getFingerprintId(photoId: Long): String? {
        val entity = assetDao.getById(photoId) ?: return null
        entity.serverFingerprintId?.takeIf { it.isNotBlank() }?.let { return it }
        entity.indexedAt ?: return null
        val idStr = entity.mediaId.toString()
        // Prepares a single id. When the outcome has no fingerprint for that id, the result is
        // null.
        val outcome = identityPreparer.prepare(listOf(idStr))
        return outcome.fingerprintByLocalId[idStr]
    }

    // ── Photo merge / burst representative ──────────────────────

    suspend fun mergePhotos(
        sourceId: Long,
        targetId: Long,
        visibleGridIds: Set<Long>,
    ): SceneMutationOutcome? {
        // Returns null when either row is missing or BurstClusterMutator declines the merge;
        // nothing is written in those cases.
        val source = assetDao.getById(sourceId) ?: return null
        val target = assetDao.getById(targetId) ?: return null

        // An asset without a burst group contributes an empty cluster list.
        val sourceCluster = source.burstGroupId?.let { assetDao.getByBurstGroupId(it) }.orEmpty()
        val targetCluster = target.burstGroupId?.let { assetDao.getByBurstGroupId(it) }.orEmpty()

        val result = BurstClusterMutator.mergePhotos(source, target, sourceCluster, targetCluster)
            ?: return null
        // Rows are written before the plan is built, so the plan and the pending item describe a
        // change that is already applied.
        assetDao.upsertAll(result.updatedEntities)
        // The source's former cluster, unless the merge kept it as the target cluster.
        val remainingClusterId = source.burstGroupId?.takeIf { it != result.targetGroupId }
        val plan = SceneMutationCoordinator.planMerge(
            finalGroupId = result.targetGroupId,
            chosenRepId = targetId,
            affectedMemberIds = result.updatedEntities.map { it.mediaId },
            oldSourceGroupId = remainingClusterId,
            visibleIdsInDisplay = visibleGridIds,
        )
        val item = sceneMutationPendingItem(
            kind = TimelineSceneMutationKind.Merge(
                chosenRepId = targetId,
                finalGroupId = result.targetGroupId,
                oldSourceGroupId = remainingClusterId,
            ),
            memberLocalIds = result.updatedEntities.map { it.mediaId.toString() },
        )
        return SceneMutationOutcome(plan, pendingItem = item)
    }

    suspend fun setBurstRepresentativeWithPlan(
        photoId: Long,
        visibleGridIds: Set<Long>,
    ): SceneMutationOutcome? {
        val entity = assetDao.getById(photoId) ?: return null
        val groupId = entity.burstGroupId?.takeIf { it.isNotBlank() } ?: return null
        val groupEntities = assetDao.getByBurstGroupId(groupId)
        // A group needs at least two members for its representative to change.
        if (groupEntities.size < 2) return null

        val result = BurstClusterMutator.changeBurstRepresentative(groupEntities, photoId)
            ?: return null
        assetDao.upsertAll(result.updatedEntities)
        val plan = SceneMutationCoordinator.planRepresentativeChange(
            result = result,
            groupId = groupId,
            memberIds = groupEntities.map { it.mediaId },
            visibleIdsInDisplay = visibleGridIds,
        )
        val item = sceneMutationPendingItem(
            kind = TimelineSceneMutationKind.SetCover(
                groupId = groupId,
                newRepresentativeId = result.newRepresentativeId,
                oldRepresentativeId = result.oldRepresentativeId,
            ),
            memberLocalIds = groupEntities.map { it.mediaId.toString() },
        )

        return SceneMutationOutcome(plan, pendingItem = item)
    }

    /**
     * Runs the full mutation with no visible ids and reports only whether it succeeded.
     */
    suspend fun setBurstRepresentative(photoId: Long): Boolean =
        setBurstRepresentativeWithPlan(photoId, emptySet()) != null

    suspend fun detachFromSceneWithPlan(
        photoId: Long,
        visibleGridIds: Set<Long>,
    ): SceneMutationOutcome? {
        val entity = assetDao.getById(photoId) ?: return null
        val groupId = entity.burstGroupId?.takeIf { it.isNotBlank() } ?: return null
        val clusterItems = assetDao.getByBurstGroupId(groupId)

        // There is no member-count check here; BurstClusterMutator decides whether the detach
        // happens.
        val result = BurstClusterMutator.detachFromScene(entity, clusterItems) ?: return null
        assetDao.upsertAll(result.updatedEntities)
        val plan = SceneMutationCoordinator.planDetach(
            result = result,
            groupId = groupId,
            visibleIdsInDisplay = visibleGridIds,
        )
        return SceneMutationOutcome(
            plan = plan,
            viewerStayId = result.viewerStayId,
            pendingItem = sceneMutationPendingItem(
                kind = TimelineSceneMutationKind.Detach(
                    result = result,
                    groupId = groupId,
                ),
                memberLocalIds = result.affectedIds.map { it.toString() },
            ),
        )
    }

    suspend fun detachFromScene(photoId: Long): Long? =
        detachFromSceneWithPlan(photoId, emptySet())?.viewerStayId

    /** 重复组内变更代表图 */
    suspend fun setDuplicateRepresentative(photoId: Long): Boolean {
        val entity = assetDao.getById(photoId) ?: return false
        val groupId = entity.duplicateGroupId?.takeIf { it.isNotBlank() } ?: return false
        val members = assetDao.getByDuplicateGroupId(groupId)
        // Needs two or more members. The resulting rows are written, and nothing else is
        // published.
        if (members.size < 2) return false
        val result = BurstClusterMutator.changeDuplicateRepresentative(
            members, photoId
        ) ?: return false
        assetDao.upsertAll(result.updatedEntities)
        return true
    }

    /** 重复组内标记不是重复。
     * 返回本次新增的 reject key（[DuplicatePairRejectOutcome.insertedKeys]）及 dissolve 前的原始快照。 */
    suspend fun markNotDuplicate(photoId: Long): DuplicatePairRejectOutcome? {
        val entity = assetDao.getById(photoId) ?: return null
        val groupId = entity.duplicateGroupId?.takeIf { it.isNotBlank() } ?: return null
        val members = assetDao.getByDuplicateGroupId(groupId)
        val result = BurstClusterMutator.dissolveFromDuplicateGroup(
            entity, members
        ) ?: return null
        // 与 dissolve 返回的 `otherIds` 逐一配对写 reject 行；忽略已存在的 pair_key，只插新增的。
        val existingKeys = duplicatePairRejectDao.allPairKeys().toHashSet()
        val nowMs = System.currentTimeMillis()
        val newRows = ArrayList<DuplicatePairRejectEntity>()
        val insertedKeys = ArrayList<String>()
        // Example: photo 5 with otherIds 7 and 9, where the pair of 5 and 7 is already stored,
        // inserts only the pair of 5 and 9.
        for (otherId in result.otherIds) {
            val key = DuplicatePairKey.make(photoId, otherId)
            if (key in existingKeys) continue
            // Also skips a pair repeated within this call.
            if (key in insertedKeys) continue
            val (low, high) = DuplicatePairKey.ordered(photoId, otherId)
            newRows.add(
                DuplicatePairRejectEntity(
                    pairKey = key,
                    mediaIdA = low,
                    mediaIdB = high,
                    createdAtMillis = nowMs
                )
            )
            insertedKeys.add(key)
        }
        if (insertedKeys.isEmpty()) {
            // 无新增配对（全部已被标记过），不写回任何变更。
            return null
        }
        // Reject rows are inserted before the group change is written and the window is patched.
        duplicatePairRejectDao.insertAll(newRows)
        assetDao.upsertAll(result.updatedEntities)
        applyDuplicateClusterWindowPatches(result.updatedEntities)
        refreshCrossCutChipCounts()
        return DuplicatePairRejectOutcome(
            rejectedPairKeys = insertedKeys,
            originalSnapshots = result.originalSnapshots
        )
    }

    /**
     * Returns false when there are no keys, when no reject row was deleted, or when none of the
     * snapshot rows still exist. Only duplicateGroupId and duplicateRepresentative are restored,
     * and then the window and counts are refreshed.
     */
    suspend fun undoMarkNotDuplicate(outcome: DuplicatePairRejectOutcome): Boolean {
        if (outcome.rejectedPairKeys.isEmpty()) return false
        val deleted = duplicatePairRejectDao.deleteByPairKeys(outcome.rejectedPairKeys)
        if (deleted <= 0) return false

        // Restore cluster membership from the original snapshots; only the
        // cluster metadata fields are patched.
        val restored = assetDao.getByMediaIdsSafe(
            outcome.originalSnapshots.map { it.mediaId }
        ).associateBy { it.mediaId }.let { byId ->
            outcome.originalSnapshots.mapNotNull { snapshot ->
                val entity = byId[snapshot.mediaId] ?: return@mapNotNull null
                entity.copy(
                    duplicateGroupId = snapshot.duplicateGroupId,
                    duplicateRepresentative = snapshot.duplicateRepresentative,
                )
            }
        }
        if (restored.isEmpty()) return false

        assetDao.upsertAll(restored)
        applyDuplicateClusterWindowPatches(restored)
        refreshCrossCutChipCounts()
        return true
    }

    suspend fun markAsFolded(photoId: Long): Boolean {
        return markAsFoldedBatch(listOf(photoId)).isNotEmpty()
    }

    /**
     * Computes duplicate patches without writing them, returning only photos that appear in both
     * inputs. Group sizes are counted among the affected rows only, so a group seen once gets a
     * null count and is treated as a representative.
     */
    suspend fun projectDuplicateClusterPatches(
        photos: List<TimelinePhoto>,
        affectedIds: Collection<Long>,
    ): List<TimelinePhoto> {
        if (photos.isEmpty() || affectedIds.isEmpty()) return emptyList()
        val affected = affectedIds.toSet()
        val entityMap = assetDao.getByMediaIdsSafe(affected.toList()).associateBy { it.mediaId }
        if (entityMap.isEmpty()) return emptyList()

        // Example: affected rows with group ids G, G and none give G a size of 2. Those two photos
        // get count 2 and keep their stored representative flag, while the ungrouped one gets a
        // null group and representative true.
        val clusterSizeByGroupId = entityMap.values
            .mapNotNull { it.duplicateGroupId?.takeIf { g -> g.isNotBlank() } }
            .groupingBy { it }
            .eachCount()

        return photos.mapNotNull { photo ->
            val entity = if (photo.id in affected) entityMap[photo.id] else null
            entity?.let {
                val groupId = it.duplicateGroupId?.takeIf { id -> id.isNotBlank() }
                val size = groupId?.let { id -> clusterSizeByGroupId[id] }?.takeIf { s -> s >= 2 }
                photo.copy(
                    duplicateGroupId = groupId,
                    duplicateCountInGroup = size,
                    isDuplicateRepresentative = groupId == null || (size == null) ||
                        it.duplicateRepresentative,
                )
            }
        }
    }

    /**
     * Same projection as projectDuplicateClusterPatches, applied to the window from rows already
     * loaded. Sizes are counted among the given entities only.
     */
    private fun applyDuplicateClusterWindowPatches(entities: List<LocalAssetEntity>) {
        if (entities.isEmpty()) return
        val entityMap = entities.associateBy { it.mediaId }

        val clusterSizeByGroupId = entities
            .mapNotNull { it.duplicateGroupId?.takeIf { g -> g.isNotBlank() } }
            .groupingBy { it }
            .eachCount()

        val patches = _timelinePhotos.value.mapNotNull { photo ->
            entityMap[photo.id]?.let { entity ->
                val groupId = entity.duplicateGroupId?.takeIf { id -> id.isNotBlank() }
                val size = groupId?.let { id -> clusterSizeByGroupId[id] }?.takeIf { s -> s >= 2 }
                photo.copy(
                    duplicateGroupId = groupId,
                    duplicateCountInGroup = size,
                    isDuplicateRepresentative = groupId == null || (size == null) ||
                        entity.duplicateRepresentative,
                )
            }
        }
        applyWindowPatches(patches)
    }

    /**
     * Marks multiple photos as folded in batch, returns list of affected photo IDs
     */
    suspend fun markAsFoldedBatch(photoIds: List<Long>): List<Long> {
        if (photoIds.isEmpty()) return emptyList<Long>()

        // Expand to include photos of the same duplicate group
        val photoIdsToFold = expandDuplicateGroupMediaIds(photoIds)

        // Missing rows become MediaStore stubs, and ids unknown to both are dropped. The window is
        // not patched here.
        val entities = photoIdsToFold.mapNotNull { id ->
            val entity = assetDao.getById(id) ?: createStubEntity(id)
            if (entity == null) {
                return@mapNotNull null
            }
            entity.copy(
                shouldFold = true,
                userMarkedAsPhoto = false,
                userOverrideRaw = UserFoldOverride.Fold.raw,
            )
        }
        if (entities.isEmpty()) return emptyList<Long>()
        assetDao.upsertAll(entities)
        return entities.map { it.mediaId }
    }

    /**
     * Marks a photo as actual photo (not folded)
     */
    suspend fun markAsPhoto(photoId: Long): Boolean {
        val result = markAsPhotoBatch(listOf(photoId))
        return result.isNotEmpty()
    }

    /**
     * Marks multiple photos as actual photos in batch, returns list of affected photo IDs
     */
    suspend fun markAsPhotoBatch(photoIds: List<Long>): List<Long> {
        if (photoIds.isEmpty()) return emptyList<Long>()

        // Expand to include photos of the same duplicate group
        val photoIdsToKeep = expandDuplicateGroupMediaIds(photoIds)

        // Inverse of the fold write: clears shouldFold and sets the keep override for the expanded
        // ids.
        val entities = photoIdsToKeep.mapNotNull { id ->
            val entity = assetDao.getById(id) ?: createStubEntity(id)
            if (entity == null) {
                return@mapNotNull null
            }
            entity.copy(
                shouldFold = false,
                userMarkedAsPhoto = true,
                userOverrideRaw = UserFoldOverride.Keep.raw,
            )
        }
        if (entities.isEmpty()) return emptyList<Long>()
        assetDao.upsertAll(entities)
        return entities.map { it.mediaId }
    }

    suspend fun favoriteBatch(photoIds: List<Long>, isFavorite: Boolean): List<Long> {
        if (photoIds.isEmpty()) return emptyList()
        // Rows already in the requested state are skipped, so the result lists only ids whose flag
        // actually changed. There is no duplicate-group expansion here.
        val entities = photoIds.mapNotNull { id ->
            val existing = assetDao.getById(id) ?: createStubEntity(id) ?: return@mapNotNull null
            if (existing.isFavorite != isFavorite) existing.copy(isFavorite = isFavorite)
            else null
        }
        if (entities.isEmpty()) return emptyList()
        assetDao.upsertAll(entities)
        refreshCrossCutChipCounts()
        return entities.map { it.mediaId }
    }

    /**
     * Moves the given photos, together with their duplicate-group siblings, to another
     * library chip through `PhotoContentKindCorrection.apply`, skipping photos it returns
     * no update for. Returns the media ids of the rows that were written.
     */
    suspend fun reclassifyBatch(photoIds: List<Long>, chip: TimelineLibraryChip): List<Long> {
        if (photoIds.isEmpty()) return emptyList()
        // A chip that maps to no content kind changes nothing.
        if (PhotoContentKindCorrection.contentKind(chip) == null) return emptyList()
        // Expand by duplicate group so every copy in a group moves together.
        val targetIds = expandDuplicateGroupMediaIds(photoIds)
        val updated = targetIds.mapNotNull { id ->
            val asset = assetDao.getById(id) ?: createStubEntity(id) ?: return@mapNotNull null
            // A null from apply leaves that id out of both the write and the result.
            PhotoContentKindCorrection.apply(asset, chip)
        }
        if (updated.isEmpty()) return emptyList()
        assetDao.upsertAll(updated)
        return updated.map { it.mediaId }
    }

    /**
     * Returns the input ids plus the media ids of every row sharing a non-blank
     * `duplicateGroupId` with one of them, for groups of at least two rows.
     */
    private suspend fun expandDuplicateGroupMediaIds(photoIds: List<Long>): List<Long> {
        if (photoIds.isEmpty()) return emptyList()
        // Insertion-ordered sets keep input order, with siblings placed right after the id that
        // introduced their group. seenGroups stops a group from being queried twice. Example:
        // input 3 and 8, with 3 in a group of 3, 4 and 5, gives 3, 4, 5, 8.
        val expanded = LinkedHashSet<Long>()
        val seenGroups = LinkedHashSet<String>()
        for (id in photoIds) {
            expanded.add(id)
            val groupId = assetDao.getById(id)?.duplicateGroupId?.takeIf { it.isNotBlank() }
                ?: continue
            if (!seenGroups.add(groupId)) continue
            val siblings = assetDao.getByDuplicateGroupId(groupId)
            if (siblings.size < 2) continue
            siblings.forEach { expanded.add(it.mediaId) }
        }
        return expanded.toList()
    }

    suspend fun buildPersonSearchIndex(): TimelinePersonSearchIndex {
        // Only visible clusters with a non-blank name are indexed, with names trimmed. Member ids
        // come from one DAO query per cluster.
        val named = personClusterDao.getVisible().filter { !it.displayName.isNullOrBlank() }
        val groups = named.map { NamedPersonGroup(clusterId = it.clusterId, displayName = it.displayName!!.trim()) }
        val memberIds = named.associate { cluster ->
            cluster.clusterId to photoFaceDao.getMediaIdsByClusterIds(listOf(cluster.clusterId)).toSet()
        }
        return TimelinePersonSearchIndex(
            namedGroups = groups,
            mediaIdsByClusterId = memberIds,
        )
    }

    suspend fun addToPrintQueue(photoIds: List<Long>): PrintQueueAddOutcome =
        PrintQueueAdd.addMediaIds(printQueueDao, photoIds)

    suspend fun markExternalPrint(photoIds: List<Long>): Int =
        printMarkService.markPrintedFromManualScan(photoIds)

    /**
     * Builds partial entities that carry only mediaId, uri and dateTakenMillis; every other field
     * takes its constructor default.
     */
    suspend fun recentIndexedAssets(limit: Int = 40): List<LocalAssetEntity> =
        assetDao.getRecentGridProjection(limit).map { row ->
            LocalAssetEntity(
                mediaId = row.mediaId,
                uri = row.uri,
                dateTakenMillis = row.dateTakenMillis,
            )
        }

    /**
     * Builds a minimal row from MediaStore data when a mutation targets a photo with no stored
     * row, and returns null when MediaStore has no such item. It is not suspending, so the lookup
     * runs on the caller's thread.
     */
    private fun createStubEntity(photoId: Long): LocalAssetEntity? {
        val media = mediaStoreRepository.loadPhotoById(photoId) ?: return null
        return LocalAssetEntity(
            mediaId = media.id,
            uri = media.uri,
            dateTakenMillis = media.dateTakenMillis,
            width = media.width,
            height = media.height,
        )
    }

    /** Decodes stored CLIP embeddings by media id, keeping at most 10,000 and skipping undecodable blobs. */
    suspend fun loadClipEmbeddings(): Map<Long, FloatArray> {
        val rows = assetDao.getClipEmbeddingProjections()
        val out = HashMap<Long, FloatArray>(minOf(rows.size, 10_000))
        for (row in rows) {
            // The cap is checked before decoding, and row order decides which entries are kept. A
            // repeated mediaId overwrites its entry without growing the map.
            if (out.size >= 10_000) break
            ClipEmbeddingBlob.decode(row.clipEmbedding)?.let { out[row.mediaId] = it }
        }
        return out
    }

    private fun groupByDay(
        photos: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String> = emptyMap(),
    ): List<TimelineSection> = TimelineSectionFormatter.displaySections(photos, localityByPhotoId)

    /**
     * scanned is the raw item count that backfillChipCountsIfNeeded checks against the expected
     * total.
     */
    private data class ChipCountBackfill(
        val counts: TimelineLibraryChipCounts,
        val scanned: Int,
    )

    /**
     * Sets merged into each page: media ids with a confirmed place, and local ids of visible album
     * members.
     */
    private data class LibraryMembership(
        val confirmedMediaIds: Set<Long>,
        val albumMemberLocalIds: Set<String>,
    )

    /**
     * Tags a pending scene mutation as coming from the timeline, with string member ids as the
     * fallback.
     */
    private fun sceneMutationPendingItem(
        kind: TimelineSceneMutationKind,
        memberLocalIds: List<String>,
    ): SceneMutationPendingItem =
        SceneMutationPendingItem(
            kind = kind,
            source = SceneMutationSource.TIMELINE,
            fallbackLocalMemberIds = memberLocalIds,
        )
}
