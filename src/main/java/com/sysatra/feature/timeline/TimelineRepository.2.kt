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
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

@Singleton
class TimelineRepository @Inject constructor(
    private val mediaStoreRepository: MediaStoreRepository,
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
    }

    /**
     * Volatile so a value written on one Default-dispatcher thread is seen by readers on others.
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
     * SupervisorJob keeps one failed top-level launch from cancelling the other collectors started
     * in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val deletionPurgeMutex = Mutex()

    /**
     * Eager sharing starts collecting when the repository is built. Readers see an empty set until
     * the first database emission.
     */
    val publishedMediaIds: StateFlow<Set<String>> = publishedRecordDao.observeDistinctPublishedRefs()
        .map { it.toSet() }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())

    /**
     * Holds an empty list until a head is published.
     */
    private val _timelinePhotos = MutableStateFlow<List<TimelinePhoto>>(emptyList())
    val timelinePhotos: StateFlow<List<TimelinePhoto>> = _timelinePhotos.asStateFlow()

    private val _libraryChipCounts = MutableStateFlow(TimelineLibraryChipCounts())
    val libraryChipCounts: StateFlow<TimelineLibraryChipCounts> = _libraryChipCounts.asStateFlow()

    private val _libraryCountsReady = MutableStateFlow(false)
    val libraryCountsReady: StateFlow<Boolean> = _libraryCountsReady.asStateFlow()

    private val _accessibleMediaCount = MutableStateFlow(0)
    val accessibleMediaCount: StateFlow<Int> = _accessibleMediaCount.asStateFlow()

    private val alwaysHideScreenshotsFlow = profilePreferences.alwaysHideScreenshotsFlow

    init {
        // Cold start: publish the head first, open the boot gate even on failure, then the chip counts.
        scope.launch {
            try {
                publishBootHead()
            } catch (e: Throwable) {
                Log.w(TAG, "bootHead failed", e)
            }
            // This runs after the catch, so the gate opens even when the head fails. Otherwise the
            // invalidation collector below would wait forever.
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
                // Each invalidation starts its own child coroutine so collection is never blocked.
                // Refreshes from close invalidations can therefore run at the same time.
                launch {
                    patchLibraryChipCounts(emptySet())
                    publishIncrementalHead()
                    refreshAccessibleMediaCount()
                }
            }
        }
        scope.launch {
            // The backfill waits for the background gate, and its failure is only logged, so the
            // other init work is unaffected.
            TimelineColdStartBackgroundWorkGate.waitUntilReady()
            try {
                backfillChipCountsIfNeeded()
            } catch (e: Throwable) {
                Log.w(TAG, "chip counts backfill failed", e)
            }
        }
        scope.launch {
            // Ensures a completed scan triggers one refresh. Repeated COMPLETED emissions are
            // ignored until a running or other non-failed phase resets this flag.
            var hadScanCompleted = false
            scanProgressStore.progress.collect { progress ->
                if (TimelineColdStartBootGate.needsBootOrganize(progress) &&
                    !TimelineColdStartBootGate.bootOrganizeFinished
                ) {
                    // Until boot organize has finished, progress is dropped entirely and
                    // hadScanCompleted is left untouched.
                    return@collect
                }
                when {
                    progress.isRunning -> hadScanCompleted = false
                    progress.phase == LibraryScanProgress.PHASE_COMPLETED && !hadScanCompleted -> {
                        hadScanCompleted = true
                        launch {
                            publishIncrementalHead()
                            patchLibraryChipCounts(emptySet())
                            refreshAccessibleMediaCount()
                        }
                    }
                    // Failed phases leave the flag as it was. After COMPLETED then a failure, a
                    // later COMPLETED does not refresh again.
                    progress.phase != LibraryScanProgress.PHASE_COMPLETED &&
                        !progress.phase.startsWith(LibraryScanProgress.PHASE_FAILED_PREFIX) -> {
                        hadScanCompleted = false
                    }
                }
            }
        }
    }

}
