package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class TimelineRepository @Inject constructor(
    private val assetDao: LocalAssetDao,
    internal val mediaStoreRepository: MediaStoreRepository,
    private val permissionManager: PhotoLibraryPermissionManager,
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Serializes every purge of deleted assets.
    private val deletionPurgeMutex = Mutex()

    private val _timelinePhotos = MutableStateFlow<List<TimelinePhoto>>(emptyList())

    /**
     * Core delete handler. Purges the given assets under the deletion mutex, drops them from the
     * timeline window, optionally refreshes MediaStore ([refreshMediaStore]) and then notifies the
     * album list.
     */
    suspend fun purgeDeletedAssets(
        mediaIds: List<Long>,
        refreshMediaStore: Boolean = true,
    ) {
        // Duplicates are dropped so each id is purged once. An empty list returns before taking
        // the lock.
        val ids = mediaIds.distinct()
        if (ids.isEmpty()) return
        deletionPurgeMutex.withLock {
            purgeDeletedAssetsLocked(ids)
        }
        // This runs after the lock is released, so window updates and MediaStore refreshes never
        // hold up other purges.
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
            // A null result means the query failed, and then nothing is reported missing.
            val present = mediaStoreRepository.presentMediaIds(mediaIds) ?: return@withContext emptyList()
            mediaIds.filter { it !in present }
        }

    fun removeFromTimelineWindow(mediaIds: Collection<Long>) {
        if (mediaIds.isEmpty()) return
        val removeSet = mediaIds.toSet()
        val current = _timelinePhotos.value
        if (current.isEmpty()) return
        // The list is rebuilt only when at least one id matches.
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
        // Checked before switching to IO and taking the lock, so denied access costs neither.
        if (LibraryDeletionCatchUp.shouldSkipWithoutReadAccess(
                permissionManager.hasUsableReadAccess(),
            )
        ) return 0
        return withContext(Dispatchers.IO) {
            // The window snapshot is taken under the lock, so it matches the same MediaStore
            // listing that drives the purge.
            val (purged, timelineGhostIds) = deletionPurgeMutex.withLock {
                val mediaStoreIds = mediaStoreRepository.loadAllMediaIds()
                val localIds = assetDao.getAllMediaIds()
                val orphanIds = LibraryDeletionCatchUp.orphanMediaIds(localIds, mediaStoreIds)
                val timelineIds = _timelinePhotos.value.map { it.id }
                val timelineGhosts = when {
                    // A non-empty listing is trusted. An empty one is not taken as proof that
                    // every window row is gone, so those rows are checked in one batch instead.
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
            // Window ghosts are removed even when nothing was purged, because they are never
            // purged from the DB.
            removeFromTimelineWindow(timelineGhostIds)
            // Album listeners are notified only when DB rows were purged.
            if (purged == 0) {
                0
            } else {
                notifyAlbumListAfterDeletion()
                Log.i("TimelineDeletionPurge", "library deletion catch-up purged $purged")
                purged
            }
        }
    }
}
