package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.feature.common.GridScrollPerformanceGate
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.flow.first

// This file is part 4 of the TimelineRepository class. It holds the chip-count
// accumulation over paged media, the computed counts for a photo list, and the
// publishing and refreshing of library chip counts. Members used here but
// declared in other parts:
//   private suspend fun mergeMediaPage(media: List<MediaPhotoItem>): List<TimelinePhoto>
//   private class ChipCountBackfill
@Singleton
class TimelineRepository @Inject constructor(
    private val mediaStoreRepository: MediaStoreRepository,
    private val profilePreferences: ProfilePreferencesStore,
    private val chipCountsStore: TimelineChipCountsMetaStore,
    private val assetDao: LocalAssetDao,
) {

    /** Full scan in page-sized batches, waiting for the grid to stop scrolling before each page. */
    private suspend fun accumulateChipCountsPaged(
        expectedPhotoCount: Int,
    ): ChipCountBackfill {
        var aggregate = TimelineLibraryChipCounts()
        // The preference is read once, so a change mid-scan does not split pages between two
        // filter settings.
        val hideScreenshotsFromTimeline = profilePreferences.alwaysHideScreenshotsFlow.first()
        // The published set is read once, so every page is judged against the same snapshot.
        val publishedIds = publishedMediaIds.value
        val isPublished = { photo: TimelinePhoto ->
            publishedIds.contains(photo.id.toString()) ||
                photo.serverFingerprintId?.let(publishedIds::contains) == true
        }

        var scanned = 0
        var imagesCursor: TimelineMediaCursor? = null
        var videosCursor: TimelineMediaCursor? = null

        while (scanned < expectedPhotoCount) {
            GridScrollPerformanceGate.waitUntilIdle()
            val media = mediaStoreRepository.loadPhotosPage(
                pageSize = TIMELINE_PAGE_SIZE,
                queryKind = TimelineMediaQueryKind.All,
                imagesCursor = imagesCursor,
                videosCursor = videosCursor,
            )
            if (media.isEmpty()) break

            val merged = mergeMediaPage(media)
            val filtered = TimelineRecordQuery.filterPhotos(
                photos = merged,
                hideScreenshots = hideScreenshotsFromTimeline,
            )
            aggregate = addChipCounts(
                aggregate,
                TimelineLibraryChipCounts.compute(filtered, isPublished),
            )
            // Counts raw media rather than filtered photos, so the loop ends against
            // expectedPhotoCount even when merging or filtering drops items.
            scanned += media.size

            val nextImagesCursor = TimelineMediaCursor.fromOldestAddedImagesMedia(media)
            val nextVideosCursor = TimelineMediaCursor.fromOldestAddedVideosMedia(media)
            // Stop when neither cursor can advance, so the same page is never loaded again.
            if (nextImagesCursor == null && nextVideosCursor == null) break

            // A page with fewer than TIMELINE_PAGE_SIZE items of both kinds means neither stream
            // has more.
            val imagePageExhausted = media.count { !it.isVideo } < TIMELINE_PAGE_SIZE
            val videoPageExhausted = media.count { it.isVideo } < TIMELINE_PAGE_SIZE
            if (imagePageExhausted && videoPageExhausted) break

            // A kind with no items in this page keeps its previous cursor.
            imagesCursor = nextImagesCursor ?: imagesCursor
            videosCursor = nextVideosCursor ?: videosCursor
        }

        return ChipCountBackfill(aggregate, scanned)
    }

    private suspend fun persistChipCountsIfComplete(
        counts: TimelineLibraryChipCounts,
        expectedPhotoCount: Int,
    ) {
        // An empty or negative total is never saved.
        if (counts.all <= 0) return
        chipCountsStore.save(
            TimelineChipCountsMeta.from(
                counts = counts,
                photoCount = expectedPhotoCount.coerceAtLeast(counts.all),
            ),
        )
    }

    private fun computeChipCountsFromPhotos(photos: List<TimelinePhoto>): TimelineLibraryChipCounts {
        val publishedIds = publishedMediaIds.value
        // Screenshots are always hidden here, whatever the profile preference used by the paged
        // scan.
        val filtered = TimelineRecordQuery.filterPhotos(
            photos = photos,
            hideScreenshots = true,
        )
        return TimelineLibraryChipCounts.compute(filtered) { photo ->
            publishedIds.contains(photo.id.toString()) ||
                photo.serverFingerprintId?.let(publishedIds::contains) == true
        }
    }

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

    private suspend fun publishLibraryChipCounts(
        counts: TimelineLibraryChipCounts,
        countsReady: Boolean,
    ) {
        // The counts are set before the ready flag, so a reader that sees ready also sees the
        // enriched counts.
        _libraryChipCounts.value = enrichCrossCutChipCounts(counts)
        _libraryCountsReady.value = countsReady
    }

    private companion object {
        const val TIMELINE_PAGE_SIZE = 200
    }

    private suspend fun refreshCrossCutChipCounts() {
        val current = _libraryChipCounts.value
        // Skips enrichment until some content count exists.
        if (!current.hasAnyContentCount) return
        _libraryChipCounts.value = enrichCrossCutChipCounts(current)
    }

    private suspend fun enrichCrossCutChipCounts(
        counts: TimelineLibraryChipCounts,
    ): TimelineLibraryChipCounts {
        // A failing DAO query counts as 0, so max() below keeps the scanned count.
        val visibleFavorites = runCatching { assetDao.countVisibleFavorites() }.getOrDefault(0)
        val visibleDuplicates = runCatching { assetDao.countVisibleDuplicateMembers() }.getOrDefault(0)
        // For example, 12 scanned favorites and 15 visible ones publish 15.
        return counts.copy(
            favorites = max(counts.favorites, visibleFavorites),
            duplicates = max(counts.duplicates, visibleDuplicates),
        )
    }
}
