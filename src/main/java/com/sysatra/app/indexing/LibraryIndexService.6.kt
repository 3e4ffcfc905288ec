package com.sysatra.app.indexing

import android.content.Context
import android.util.Log
import com.sysatra.core.common.ModelPackFiles
import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.timeline.MediaStoreRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LibraryIndexService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val mediaStoreRepository: MediaStoreRepository,
    private val database: SysaTraDatabase,
    private val continuityPreparer: FaceContinuityPreparer,
    private val analysisPreferences: LibraryAnalysisPreferences,
    private val clusterFlushDriver: LibraryIndexClusterFlushDriver,
) {
    /** Re-runs the organizing postprocess when scene grouping is on but no rows are burst-tagged yet. */
    suspend fun runSceneGroupingBackfillIfNeeded() {
        if (!SceneGroupingFeature.isEnabled) return
        val indexed = database.localAssetDao().countIndexed()
        // With fewer than two indexed rows there is nothing to group.
        if (indexed < 2) return
        // Any burst-tagged row means grouping has already produced output, so the backfill runs
        // only while none exist.
        if (database.localAssetDao().countBurstTagged() > 0) return
        Log.i(TAG, "runSceneGroupingBackfillIfNeeded: indexed=$indexed")
        // The postprocess gets the full MediaStore photo count, not the indexed count.
        val libraryPhotoCount = mediaStoreRepository.loadPhotos().size
        runOrganizingPostprocess(libraryPhotoCount, showProgress = false)
    }

    suspend fun awaitClusterFlushDrained() {
        clusterFlushDriver.awaitDrained()
    }

    /**
     * Enqueues cluster flush for indexed rows with a stale face index; when there are none and
     * continuity assignment isn't allowed, enqueues a single indexed row instead.
     */
    suspend fun enqueueStaleFaceBacklog() {
        // Both the people setting and the installed face model file are required.
        if (!analysisPreferences.peopleEnabled ||
            !ModelPackFiles.isInstalled(context.filesDir, "sface0204/sface0204.tflite")
        ) {
            Log.d(TAG, "skip face backlog: people off or sface not installed")
            return
        }
        val version = 7
        val staleIds = database.localAssetDao().getIndexedMediaIdsWithStaleFaceIndex(
            version,
            6,
        )
        if (staleIds.isNotEmpty()) {
            Log.i(
                TAG,
                "enqueue face backlog pending=${staleIds.size} version=$version gate=contentBatch " +
                    "placeNotRequired",
            )
            clusterFlushDriver.enqueueFaceBacklog(staleIds)
            // Returning here means the single-row fallback below runs only when no stale rows
            // exist.
            return
        }
        if (continuityPreparer.assignmentAllowed()) return
        // Null when nothing is indexed, in which case nothing is enqueued.
        database.localAssetDao().anyIndexedMediaId()?.let { mid ->
            clusterFlushDriver.enqueueFaceBacklog(listOf(mid))
        }
    }

    companion object {
        private const val TAG = "LibraryIndexService"
    }
}
