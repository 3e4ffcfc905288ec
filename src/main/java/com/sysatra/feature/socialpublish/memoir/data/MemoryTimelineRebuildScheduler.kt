/*
 * Keeps a persisted memory timeline in step with library indexing by deciding when it should be
 * rebuilt. A singleton coroutine scope listens for index batch events, marks the projection dirty
 * and schedules a debounced silent rebuild. createTimeline forces a rebuild on request and
 * publishes its outcome through creationState. Both paths run through refresh, which gathers scan
 * progress, pending geocoding, place coverage and dirty flags, then lets the planner decide
 * whether to call rebuildAndPersist.
 */
package com.sysatra.feature.socialpublish.memoir.data

import android.util.Log
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirOrganizingGate
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineRefreshAction
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineRefreshPlanner
import com.sysatra.feature.socialpublish.memoir.domain.TimelineReadiness
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Singleton
class MemoryTimelineRebuildScheduler @Inject constructor(
    private val store: MemoryTimelineStore,
    private val preferences: MemoirPreferencesStore,
    private val scanProgressStore: LibraryScanProgressStore,
    private val placeCoverageStore: PlaceCoverageStore,
    private val indexStateStore: LibraryIndexStateStore,
    eventBus: LibraryIndexBatchEventBus,
    @Suppress("UNUSED_PARAMETER") administrativeDivisions: AdministrativeDivisionShortNameStore,
) {

    companion object {
        /**
         * Each new event restarts this wait, so a burst of batches produces one rebuild about 4
         * seconds after the last batch.
         */
        const val DEBOUNCE_MS = 4_000L
        private const val LOG_TAG = "MemoirTimeline"

        // Snapshot revisions below this value force the projection to be treated as dirty.
        private const val CURRENT_PROJECTION_VERSION = 3
    }

    /**
     * SupervisorJob stops one failed child job from cancelling the scope, so the event collector
     * started in init keeps running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var debounceJob: Job? = null

    private val _creationState = MutableStateFlow(MemoirTimelineCreationState.Idle)
    val creationState: StateFlow<MemoirTimelineCreationState> = _creationState.asStateFlow()

    init {
        scope.launch {
            // Stale projection versions are marked dirty first, so the isDirty check below can
            // trigger a rebuild at startup.
            preferences.markDirtyIfProjectionVersionStale()
            if (preferences.isDirty()) {
                scheduleSilentRebuild()
            }
            // collect suspends for as long as the bus keeps its flow open, so this coroutine stays
            // alive with the scope.
            eventBus.events.collect {
                preferences.markDirty()
                scheduleSilentRebuild()
            }
        }
    }

    fun createTimeline() {
        val currentState = _creationState.value
        if (currentState == MemoirTimelineCreationState.Creating) return
        // The compareAndSet against the value read above fails if another caller changed the state
        // in between, so only one creation can start from a given state.
        if (!_creationState.compareAndSet(
                currentState,
                MemoirTimelineCreationState.Creating,
            )
        ) {
            return
        }
        scope.launch {
            // Starts as Failed, so any ordinary exception leaves the state Failed after the log
            // line in the catch.
            var terminalState = MemoirTimelineCreationState.Failed
            try {
                refresh(forceRebuild = true)
                // Success is judged by whether a persisted timeline exists afterwards. If the
                // planner skips the rebuild and nothing was stored before, the result is Failed.
                terminalState = if (store.loadPersisted() != null) {
                    MemoirTimelineCreationState.Created
                } else {
                    MemoirTimelineCreationState.Failed
                }
            } catch (throwable: CancellationException) {
                // Cancellation resets the state to Idle so a later createTimeline can start, and
                // rethrowing keeps coroutine cancellation working.
                terminalState = MemoirTimelineCreationState.Idle
                throw throwable
            } catch (exception: Exception) {
                Log.w(LOG_TAG, "Timeline creation failed", exception)
            } finally {
                _creationState.value = terminalState
            }
        }
    }

    fun scheduleSilentRebuild() {
        // Cancelling the previous job drops a rebuild that is still waiting in its delay, so only
        // the newest request survives.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(DEBOUNCE_MS)
            refresh(forceRebuild = false)
        }
    }

    suspend fun refresh(forceRebuild: Boolean) {
        val progress = scanProgressStore.progress.value
        val contentOrganizingComplete = MemoirOrganizingGate.isComplete(
            isRunning = progress.isRunning,
            isPaused = progress.isPaused,
            isFinalizing = progress.isFinalizing,
            processedCount = progress.processedCount,
            totalCount = progress.totalCount,
            completedMediaCount = indexStateStore.getCompletedMediaCount(),
        )
        val pendingGeocoding = store.pendingGeocodingCount()
        val readyToRebuild = isReadyToRebuild(
            organizingComplete = contentOrganizingComplete,
            pending = pendingGeocoding,
        )
        val revisionOutdated = preferences.snapshotRevision() < CURRENT_PROJECTION_VERSION
        val projectionStale = preferences.isProjectionVersionStale()
        // Any one of the three signals makes the projection dirty. For example, a snapshot
        // revision of 2 counts as dirty even when the dirty flag is clear.
        val projectionDirty = preferences.isDirty() || revisionOutdated || projectionStale
        val action = MemoryTimelineRefreshPlanner.action(
            isReady = readyToRebuild,
            forceRebuild = forceRebuild,
            isDirty = projectionDirty,
            hasPersistedTimeline = store.hasPersisted(),
        )
        if (action == MemoryTimelineRefreshAction.Rebuild) {
            store.rebuildAndPersist()
        }
    }

    internal fun isReadyToRebuild(
        organizingComplete: Boolean,
        pending: Int,
    ): Boolean {
        val coverageSnapshot = placeCoverageStore.snapshot.value
        // When the coverage report has no content data or its denominator is unknown, the
        // organizing gate decides. Otherwise the snapshot's own contentReady is used.
        val contentReady = if (coverageSnapshot.report.content == null ||
            coverageSnapshot.report.isDenominatorUnknown
        ) {
            organizingComplete
        } else {
            coverageSnapshot.contentReady
        }
        val placeReady = if (coverageSnapshot.report.metadata == null ||
            coverageSnapshot.report.isDenominatorUnknown
        ) {
            // With no usable metadata coverage, places count as ready only when nothing awaits
            // geocoding. For example, 5 pending items make placeReady false.
            pending == 0
        } else {
            coverageSnapshot.placeReady
        }
        return TimelineReadiness.isFullReady(
            contentReady = contentReady,
            placeReady = placeReady,
        )
    }
}
