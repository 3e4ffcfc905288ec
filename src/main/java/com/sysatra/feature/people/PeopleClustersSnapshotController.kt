/*
 * Collects upstream people-cluster states, keeps only the latest, and publishes it to a StateFlow
 * after a debounce whose length depends on scan progress. Each upstream emission, and each end of
 * a scroll gesture, calls schedulePublish. That call cancels any pending publish and starts a new
 * delayed one, so only the last state in a burst is published. Publishing merges with the previous
 * snapshot and is skipped while scrolling, unless the snapshot is leaving loading.
 */
package com.sysatra.feature.people

import com.sysatra.feature.common.GridScrollPerformanceGate
import com.sysatra.feature.common.LibraryScanProgressStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Debounces upstream cluster states into one published snapshot.
 */
class PeopleClustersSnapshotController(
    private val scanProgressStore: LibraryScanProgressStore,
    private val debounceDelayOverrideMs: Long? = null,
) {
    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _published = MutableStateFlow(PeopleClustersState())
    val published: StateFlow<PeopleClustersState> = _published.asStateFlow()

    /** Latest raw upstream state. */
    private var latestIngest: PeopleClustersState = PeopleClustersState()

    private var ingestJob: Job? = null
    private var publishJob: Job? = null

    fun start(clustersSource: Flow<PeopleClustersState>) {
        // Calling start again replaces the previous ingest collector.
        ingestJob?.cancel()
        ingestJob = scope.launch {
            // Cancellation ends ingestion quietly.
            try {
                clustersSource.collect { state ->
                    latestIngest = state
                    schedulePublish()
                }
            } catch (e: CancellationException) {
            }
        }
        scope.launch {
            // When a gesture ends, a forced schedule flushes any state that arrived during the
            // scroll and was skipped.
            GridScrollPerformanceGate.scrollInteractionActiveFlow.collect { inGesture ->
                if (!inGesture) {
                    schedulePublish(force = true)
                }
            }
        }
    }

    /**
     * Publishes the latest ingest after the debounce delay. Skipped during a scroll gesture unless
     * forced or the published snapshot is leaving its loading state.
     */
    @Synchronized
    fun schedulePublish(force: Boolean = false) {
        // For example, a published isLoading of true and an ingest isLoading of false let the
        // first loaded snapshot through even mid-scroll.
        val isTransitioningToLoaded = _published.value.isLoading && !latestIngest.isLoading
        if (!force && !isTransitioningToLoaded && GridScrollPerformanceGate.isScrollInteractionActive()) {
            return
        }
        // Restarting the job restarts the debounce, so a stream faster than the delay postpones
        // publishing until it pauses.
        publishJob?.cancel()
        publishJob = scope.launch {
            delay(debounceDelayMs())
            // Rechecked after the delay because a scroll may have begun meanwhile; a forced
            // schedule is still dropped here if scrolling.
            if ((_published.value.isLoading && !latestIngest.isLoading) ||
                !GridScrollPerformanceGate.isScrollInteractionActive()
            ) {
                publishLatestIngest()
            }
        }
    }

    private fun publishLatestIngest() {
        // Merged against the current published value rather than replacing it outright.
        val merged = mergeStickyClusterCovers(previous = _published.value, incoming = latestIngest)
        if (merged != _published.value) {
            _published.value = merged
        }
    }

    private fun debounceDelayMs(): Long =
        debounceDelayOverrideMs ?: peopleClustersDebounceDelayMs(scanProgressStore.progress.value)

    internal fun resetForTest() {
        publishJob?.cancel()
        ingestJob?.cancel()
        publishJob = null
        ingestJob = null
        latestIngest = PeopleClustersState()
        _published.value = PeopleClustersState()
    }
}
