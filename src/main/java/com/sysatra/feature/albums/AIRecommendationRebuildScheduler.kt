/*
 * Debounces requests to rebuild AI album recommendations and runs at most one rebuild at a time on
 * a background scope. Callers record reasons and media ids. Each call cancels and restarts a delay
 * whose length depends on priority. When the delay ends, the run waits for the grid to go idle,
 * clears the pending state and reconciles batches over the cached albums. If a run finds another
 * rebuild in flight, it sets a flag so one more pass follows it. All mutable fields are guarded by
 * synchronizing on the instance.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.GridScrollPerformanceGate
import com.sysatra.feature.common.LibraryScanProgressStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Singleton
class AIRecommendationRebuildScheduler @Inject constructor(
  private val repository: SysaTraRepository,
  private val database: SysaTraDatabase,
  private val batchStore: AlbumLifecycleBatchStore,
  private val localMetaStore: AlbumLocalMetaStore,
  private val recommendationStateStore: PhotoRecommendationStateStore,
  private val recommendationService: AlbumLifecycleRecommendationService,
  private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
  private val scanProgressStore: LibraryScanProgressStore,
  private val authTokenStore: AuthTokenStore,
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private var debounceJob: Job? = null
  private var inFlight = false
  private var coalesceAfterFlight = false
  private val pendingReasons = LinkedHashSet<AIRecommendationDirtyReason>()
  private val pendingDirtyMediaIds = LinkedHashSet<Long>()

  fun markDirty(
    reason: AIRecommendationDirtyReason,
    dirtyMediaIds: Set<Long> = emptySet(),
    priority: AIRecommendationRebuildPriority = AIRecommendationRebuildPriority.Normal,
  ) = synchronized(this) {
    pendingReasons += reason
    pendingDirtyMediaIds.addAll(dirtyMediaIds)
    scheduleRun(priority)
  }

  private fun scheduleRun(priority: AIRecommendationRebuildPriority) {
    // Only the latest call's priority counts: a Normal mark at 0 s followed by a UserVisible mark
    // at 1 s runs at about 2.2 s.
    debounceJob?.cancel()
    val debounceMs = when (priority) {
      AIRecommendationRebuildPriority.AfterScanComplete -> 1_000L
      AIRecommendationRebuildPriority.UserVisible -> 1_200L
      AIRecommendationRebuildPriority.Normal -> 4_000L
      AIRecommendationRebuildPriority.DuringScan -> 10_000L
    }
    debounceJob = scope.launch {
      delay(debounceMs)
      runWhenIdle()
    }
  }

  internal suspend fun runWhenIdle() {
    awaitCanRun()
    synchronized(this) {
      // An earlier run may already have drained the reasons this timer was started for.
      if (pendingReasons.isEmpty()) return
      // A concurrent run is not started. Its reasons stay pending and are picked up by the
      // follow-up pass.
      if (inFlight) {
        coalesceAfterFlight = true
        return
      }
      inFlight = true
      pendingReasons.clear()
      pendingDirtyMediaIds.clear()
    }

    try {
      rebuild()
    } finally {
      // Runs even if rebuild throws, so inFlight is always released. The flag is read and reset
      // under the same lock.
      val rerun = synchronized(this) {
        inFlight = false
        coalesceAfterFlight.also { coalesceAfterFlight = false }
      }
      if (rerun) {
        // The follow-up pass goes through awaitCanRun again and drains whatever reasons have
        // accumulated.
        runWhenIdle()
      }
    }
  }

  private suspend fun rebuild() {
    val albums = derivedSnapshotStore.cachedAlbums()
    // With no cached albums, nothing is pruned or reconciled and no change is signalled.
    if (albums.isEmpty()) return
    batchStore.pruneStaleSuggestions()
    val currentUserId = authTokenStore.getUserId()
    AlbumLifecycleBatchReconciler.reconcileSmartAlbumAiBatches(
      albums = albums,
      currentUserId = currentUserId,
      repository = repository,
      database = database,
      batchStore = batchStore,
      localMetaStore = localMetaStore,
      recommendationStateStore = recommendationStateStore,
      recommendationService = recommendationService,
    )
    derivedSnapshotStore.notifyLifecycleCountsChanged(albums.map { it.id }.toSet())
  }

  private suspend fun awaitCanRun() {
    // Waits for idleness once, then keeps waiting while a scan and scrolling happen together.
    GridScrollPerformanceGate.waitUntilIdle()
    // Polls while a library scan is running and the grid is being scrolled.
    while (scanProgressStore.progress.value.isRunning &&
      GridScrollPerformanceGate.isScrollInteractionActive()
    ) {
      delay(120L)
    }
  }
}
