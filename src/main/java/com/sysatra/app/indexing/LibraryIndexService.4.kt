package com.sysatra.app.indexing

import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.shared.AlbumSyncScheduler
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LibraryIndexService @Inject constructor(
    private val indexStateStore: LibraryIndexStateStore,
    private val photoFaceIndexer: PhotoFaceIndexer,
    private val clusterCoordinator: LibraryIndexClusterCoordinator,
    private val clusterFlushDriver: LibraryIndexClusterFlushDriver,
    private val scanProgressStore: LibraryScanProgressStore,
    private val albumSyncScheduler: AlbumSyncScheduler,
    private val jobReader: LibraryIndexJobReader,
) {

    // Post-processing after a library scan: reconciles face counts and clusters, flushes the
    // results and records the completed state.
    suspend fun runOrganizingPostprocess(
        libraryPhotoCount: Int,
        showProgress: Boolean,
    ) {
        // A zero or negative count skips reconciliation and never records completed state; only
        // progress and the job snapshot are refreshed.
        if (libraryPhotoCount <= 0) {
            if (showProgress) {
                scanProgressStore.markIdle()
            }
            jobReader.refreshSnapshot()
            return
        }
        if (showProgress) {
            // Indexed equals total, so progress shows a fully indexed scan before switching to
            // finalizing.
            scanProgressStore.markStarted(
                totalPhotos = libraryPhotoCount,
                indexedPhotos = libraryPhotoCount,
            )
            scanProgressStore.markFinalizing(photoCount = libraryPhotoCount)
        }
        photoFaceIndexer.reconcileClusterFaceCounts()
        val reconciledClusters = clusterCoordinator.clusterFullReconcile()
        indexStateStore.markPhashDupClusterRevision(2)
        clusterFlushDriver.emitPostprocess(reconciledClusters)
        // Wait for the flush to drain, so album sync is scheduled and completed state is recorded
        // only after the reconciled clusters have been flushed.
        awaitClusterFlushDrained()
        albumSyncScheduler.scheduleFlushAllCoalesced()
        indexStateStore.markCompleted(libraryPhotoCount = libraryPhotoCount)
        if (showProgress) {
            scanProgressStore.markComplete()
        } else {
            // Without visible progress the store returns to idle rather than complete.
            scanProgressStore.markIdle()
        }
        jobReader.refreshSnapshot()
    }

}
