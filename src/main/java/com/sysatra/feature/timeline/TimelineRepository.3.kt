package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.SessionAssetPlaceDao
import com.sysatra.core.database.getTimelineProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import com.sysatra.feature.common.PrintingBadgeStore
import com.sysatra.feature.common.TimelineColdStartFirstThumbGate
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class TimelineRepository
@Inject
constructor(
    private val mediaStoreRepository: MediaStoreRepository,
    private val permissionManager: PhotoLibraryPermissionManager,
    private val sessionAssetPlaceDao: SessionAssetPlaceDao,
    private val assetDao: LocalAssetDao,
    private val printingBadgeStore: PrintingBadgeStore,
    private val albumMembershipStore: AlbumMembershipLocalStore,
) {
    // SupervisorJob keeps one failed child from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _timelinePhotos = MutableStateFlow<List<TimelinePhoto>>(emptyList())
    @Volatile private var membershipCache: LibraryMembership? = null

    private suspend fun publishBootHead() {
        val head = loadBootHeadPhotos()
        // Only a non-empty head replaces the window; otherwise the first-thumb gate is released
        // here, since no head photo exists to do it.
        if (head.isNotEmpty()) _timelinePhotos.value = head
        else TimelineColdStartFirstThumbGate.fulfill()
        refreshAccessibleCount()
    }

    private suspend fun loadBootHeadPhotos(): List<TimelinePhoto> =
        withContext(Dispatchers.IO) {
            // Without usable read access the media store is never queried and the result is empty.
            if (!permissionManager.hasUsableReadAccess()) return@withContext emptyList()
            val media =
                mediaStoreRepository.loadHeadPhotos(300)
            mergeMediaPage(media)
        }

    suspend fun loadChipHead(chip: TimelineLibraryChip?): List<TimelinePhoto> =
        withContext(Dispatchers.IO) {
            if (!permissionManager.hasUsableReadAccess()) return@withContext emptyList()
            val media =
                mediaStoreRepository.loadPhotosPage(
                    300,
                    null,
                    TimelineMediaQueryKind.forChip(chip),
                )
            mergeMediaPage(media)
        }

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
                    kind = TimelineMediaQueryKind.forChip(chip),
                    excludeAfterImages = afterImages,
                    excludeAfterVideos = afterVideos,
                )
            mergeMediaPage(media)
        }

    // Only ids not already in the window are added. The result is re-sorted newest first by
    // dateTakenMillis, and id breaks ties so equal timestamps keep a stable order. An empty page,
    // or one made only of known ids, emits nothing.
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

    fun replaceWindow(photos: List<TimelinePhoto>) {
        _timelinePhotos.value = photos
    }

    private suspend fun mergeMediaPage(media: List<MediaPhotoItem>): List<TimelinePhoto> {
        // An empty page skips every database read.
        if (media.isEmpty()) return emptyList()
        val ids = media.map { it.id }
        val rows = getTimelineProjectionByMediaIdsSafe(assetDao, ids)

        val memberCounts = assetDao.getDuplicateGroupMemberCounts()
        val memberCountByGroupId =
            buildMap<Long, Int> {
                // If a groupId repeats, the later count overwrites the earlier one.
                for (item in memberCounts) {
                    put(item.groupId, item.memberCount)
                }
            }
        val membership = membershipSnapshot()

        return TimelineIndexedMerger.merge(
            media = media,
            projectionRows = rows,
            printingMediaIds = printingBadgeStore.mediaIds.value,
            memberCountByGroupId = memberCountByGroupId,
            confirmedMediaIds = membership.confirmedMediaIds,
            albumMemberLocalIds = membership.albumMemberLocalIds,
        )
    }

    // Cached after the first load; a failing source contributes an empty set.
    private suspend fun membershipSnapshot(): LibraryMembership {
        // The first completed snapshot is reused for the life of this singleton, so later
        // membership changes are not seen here.
        membershipCache?.let { return it }

        val confirmed =
            runCatching {
                // Refs that do not parse as Long are dropped rather than failing the whole set.
                sessionAssetPlaceDao.getAll()
                    .mapNotNull { it.assetRef.toLongOrNull() }
                    .toSet()
            }.getOrDefault(emptySet())

        val albumMemberIds =
            runCatching {
                albumMembershipStore.visibleAlbumMemberLocalIds()
            }.getOrDefault(emptySet())

        val snapshot =
            LibraryMembership(
                confirmedMediaIds = confirmed,
                albumMemberLocalIds = albumMemberIds,
            )
        membershipCache = snapshot
        return snapshot
    }

}
