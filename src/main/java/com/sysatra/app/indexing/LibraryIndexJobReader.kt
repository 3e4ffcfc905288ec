/*
 * Works out whether library organizing is finished by combining photos from the media store,
 * per-photo index checkpoints from the database, the completed-media count and live scan progress.
 * All decisions are passed to LibraryIndexJobReaderLogic. isOrganizingFullyComplete runs both the
 * continuation check and the stale-record check, then caches the result in a volatile snapshot for
 * synchronous readers. That snapshot reads false until a suspend check has run.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.timeline.MediaStoreRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Read-only view of organizing job state.
 * Does not start or control indexing workers.
 */
@Singleton
class LibraryIndexJobReader @Inject constructor(
    private val database: SysaTraDatabase,
    private val mediaStoreRepository: MediaStoreRepository,
    private val indexStateStore: LibraryIndexStateStore,
    private val scanProgressStore: LibraryScanProgressStore,
) {
    /**
     * Only isOrganizingFullyComplete writes this, so it stays stale until that method or
     * refreshSnapshot runs again.
     */
    @Volatile
    var isOrganizingFullyCompleteSnapshot: Boolean = false
        private set

    suspend fun isOrganizingFullyComplete(): Boolean {
        return LibraryIndexJobReaderLogic.isOrganizingFullyComplete(
            jobNeedsContinuation = jobNeedsContinuation(),
            staleIndexRecordCount = staleIndexRecordCount(),
        ).also { isOrganizingFullyCompleteSnapshot = it }
    }

    suspend fun refreshSnapshot(): Boolean = isOrganizingFullyComplete()

    suspend fun jobNeedsContinuation(): Boolean {
        val photos = mediaStoreRepository.loadPhotos()
        // A photo counts as indexed only when its checkpoint has a non-null indexedAt, and for
        // duplicate mediaIds associate keeps the last entry.
        val indexedAt = database.localAssetDao().getAllIndexCheckpoints()
            .associate { it.mediaId to it.indexedAt }
        val unindexedIds = LibraryIndexNeedsDetector.unindexedPhotosWithIndexedAt(
            photos,
            indexedAt,
        ).size
        val completedMediaCount = indexStateStore.getCompletedMediaCount()
        return LibraryIndexJobReaderLogic.jobNeedsContinuation(
            scanActive = LibraryIndexJobReaderLogic.isScanActive(scanProgressStore.progress.value),
            unindexedCount = unindexedIds,
            libraryTotal = photos.size,
            completedMediaCount = completedMediaCount,
        )
    }

    /**
     * Counts the records the DAO reports as stale for these fixed classifier arguments, and any
     * count above zero keeps organizing incomplete.
     */
    suspend fun staleIndexRecordCount(): Int =
        database.localAssetDao().countStaleClassifierRecords(
            6,
            "mlkit-v2",
        )

    suspend fun backgroundWorkNeedsContinuation(): Boolean =
        jobNeedsContinuation() || staleIndexRecordCount() > 0
}
