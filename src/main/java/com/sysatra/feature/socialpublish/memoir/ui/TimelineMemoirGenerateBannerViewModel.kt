/*
 * Decides whether to show a banner that offers to create a memoir timeline, and lets the UI create
 * one or dismiss the banner. Changes in scan progress, place coverage and timeline creation state
 * each schedule a debounced probe. The probe gathers scan, index, store and preference facts and
 * passes them to the banner policy. Only the policy's non-null answer updates the exposed
 * visibility flow.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.socialpublish.memoir.data.MemoirPreferencesStore
import com.sysatra.feature.socialpublish.memoir.data.MemoirTimelineCreationState
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineRebuildScheduler
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirOrganizingGate
import com.sysatra.feature.socialpublish.memoir.domain.TimelineMemoirGenerateBannerFacts
import com.sysatra.feature.socialpublish.memoir.domain.TimelineMemoirGenerateBannerPolicy

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TimelineMemoirGenerateBannerViewModel @Inject constructor(
    private val store: MemoryTimelineStore,
    private val preferences: MemoirPreferencesStore,
    private val scanProgressStore: LibraryScanProgressStore,
    private val placeCoverageStore: PlaceCoverageStore,
    private val indexStateStore: LibraryIndexStateStore,
    private val rebuildScheduler: MemoryTimelineRebuildScheduler,
) : ViewModel() {

    /**
     * Starts hidden. It changes only through a probe result, a dismissal or a Created creation
     * state.
     */
    private val _visible = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    val creationState: StateFlow<MemoirTimelineCreationState> = rebuildScheduler.creationState

    /**
     * Holds the latest probe. Each call to scheduleProbe replaces it, and it runs in
     * viewModelScope, so it ends when the view model is cleared.
     */
    private var probeJob: Job? = null

    init {
        viewModelScope.launch {
            scanProgressStore.progress.collect { scheduleProbe() }
        }
        viewModelScope.launch {
            placeCoverageStore.snapshot.collect { scheduleProbe() }
        }
        viewModelScope.launch {
            // A Created state hides the banner at once, before the debounced probe runs. A Failed
            // state only triggers a new probe, so the banner may reappear.
            creationState.collect { state ->
                if (state == MemoirTimelineCreationState.Created) {
                    _visible.value = false
                }
                if (state == MemoirTimelineCreationState.Created ||
                    state == MemoirTimelineCreationState.Failed
                ) {
                    scheduleProbe()
                }
            }
        }
    }

    fun refresh() {
        scheduleProbe()
    }

    /**
     * Hides the banner locally before the dismissal is persisted asynchronously, so the UI reacts
     * without waiting for storage.
     */
    fun dismiss() {
        _visible.value = false
        viewModelScope.launch {
            preferences.dismissGenerateBanner()
        }
    }

    fun createTimeline() {
        rebuildScheduler.createTimeline()
    }

    // Cancels any pending probe so bursts of upstream emissions collapse into one check.
    private fun scheduleProbe() {
        probeJob?.cancel()
        probeJob = viewModelScope.launch {
            // Emissions that arrive 100 ms apart keep cancelling the wait, so only one probe runs,
            // 400 ms after the last emission.
            delay(400L)
            // The epoch is read here and again after the suspending store calls. The policy
            // receives both values and can tell whether the epoch changed during the probe.
            val freshEpoch = preferences.generateBannerEpoch()
            val progress = scanProgressStore.progress.value
            val organizing = MemoirOrganizingGate.isComplete(
                progress.isRunning,
                progress.isPaused,
                progress.isFinalizing,
                progress.processedCount,
                progress.totalCount,
                indexStateStore.getCompletedMediaCount(),
            )

            val persisted = store.loadPersisted()
            val hasTimeline = persisted != null
            if (hasTimeline) {
                preferences.noteGenerateBannerTimelineExists()
            }
            val pendingGeocode = store.pendingGeocodingCount()
            // Because of the short circuit, the eligible photo count is queried only when no
            // persisted timeline exists.
            val hasEligiblePhotos = !hasTimeline && store.eligiblePhotoCount() > 0

            val facts = TimelineMemoirGenerateBannerFacts(
                pendingGeocode,
                hasTimeline,
                hasEligiblePhotos,
            )
            val currentEpoch = preferences.generateBannerEpoch()
            // Readiness requires organizing to be complete, scanning not paused, and the
            // scheduler's own check. That check receives the same organizing flag along with the
            // pending geocode count.
            val ready = organizing && !progress.isPaused &&
                rebuildScheduler.isReadyToRebuild(organizing, pendingGeocode)
            // A null result from the policy leaves the current visibility unchanged.
            TimelineMemoirGenerateBannerPolicy.resolvedVisibility(
                freshEpoch,
                currentEpoch,
                ready,
                facts,
                preferences.isGenerateBannerDismissed(),
            )?.let { _visible.value = it }
        }
    }
}
