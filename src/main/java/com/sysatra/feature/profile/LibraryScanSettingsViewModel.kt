/*
 * Settings-screen state holder for library scanning. It passes the scan, place-coverage,
 * preference and model-resource flows to the UI, and combines the first three into a capability
 * snapshot. Whenever scan progress, coverage or capability change, it re-runs the organizing probe
 * after a short pause and keeps only the newest run. User actions go to the analysis preferences
 * and the scheduler or reminder gateways. Reminder state is re-read from the gateway when a local
 * tick or progress changes, and unnamed places are loaded from the database only on request.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.LibraryScanReminderGateway
import com.sysatra.feature.common.LibraryScanReminderVisibility
import com.sysatra.feature.common.LibraryScanSchedulerGateway
import com.sysatra.feature.common.LibraryScanUserMode
import com.sysatra.feature.common.ModelResourcePhase
import com.sysatra.feature.common.ModelResourceStatusStore
import com.sysatra.feature.common.PlaceCoverageSnapshot
import com.sysatra.feature.common.PlaceCoverageStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class LibraryScanSettingsViewModel @Inject constructor(
    private val scanProgressStore: LibraryScanProgressStore,
    private val placeCoverageStore: PlaceCoverageStore,
    private val analysisPreferences: LibraryAnalysisPreferences,
    private val schedulerGateway: LibraryScanSchedulerGateway,
    private val reminderGateway: LibraryScanReminderGateway,
    private val database: SysaTraDatabase,
    private val organizingProbe: LibraryOrganizingResultProbe,
    private val modelResources: ModelResourceStatusStore,
) : ViewModel() {
    val peopleResource: StateFlow<ModelResourcePhase> = modelResources.people
    val photosResource: StateFlow<ModelResourcePhase> = modelResources.photos
    val progress: StateFlow<LibraryScanProgress> = scanProgressStore.progress
    val placeCoverage: StateFlow<PlaceCoverageSnapshot> = placeCoverageStore.snapshot
    val analysisPrefs: StateFlow<LibraryAnalysisPreferences.Snapshot> = analysisPreferences.snapshot

    /**
     * Recomputed whenever any of the three inputs emits. The initial value is resolved
     * synchronously from their current values, so readers never see a placeholder. Upstream
     * collection stops 5 seconds after the last subscriber leaves.
     */
    val capability = combine(
        placeCoverageStore.snapshot,
        scanProgressStore.progress,
        analysisPreferences.snapshot,
    ) { coverage, scan, preferences ->
        LibraryCapabilitySnapshots.resolve(coverage, scan, preferences)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        LibraryCapabilitySnapshots.resolve(
            placeCoverageStore.snapshot.value,
            scanProgressStore.progress.value,
            analysisPreferences.snapshot.value,
        ),
    )

    /**
     * Declared before the init block so that the probe fallback below can read it; Kotlin runs
     * property initializers and init blocks in declaration order.
     */
    private val _organizingAvailable = MutableStateFlow<Set<LibraryOrganizingResult>>(emptySet())
    val organizingAvailable: StateFlow<Set<LibraryOrganizingResult>> = _organizingAvailable.asStateFlow()

    private val _wishlistMatchCount = MutableStateFlow(0)
    val wishlistMatchCount: StateFlow<Int> = _wishlistMatchCount.asStateFlow()

    private var probeJob: Job? = null

    init {
        viewModelScope.launch {
            // A missing completedCityMatching counts as 0 matched cities. `capability` must
            // already be initialized here, which is why it is declared above this block.
            combine(
                scanProgressStore.progress,
                placeCoverageStore.snapshot,
                capability,
            ) { scan, coverage, cap -> Triple(scan, coverage, cap.completedCityMatching?.matched ?: 0) }
                .collect { (scan, coverage, matchedCities) ->
                    // Only the latest input is probed, after a short settle delay; on failure the last results stay.
                    probeJob?.cancel()
                    // Each new emission cancels the previous job while it waits in the delay. If
                    // three inputs arrive within 400 ms, only the third is evaluated.
                    probeJob = viewModelScope.launch {
                        delay(400)
                        val result = runCatching {
                            organizingProbe.evaluate(
                                scan,
                                coverage,
                                matchedCities,
                            )
                        }.getOrElse {
                            // On any failure the current values are reused, so the two assignments
                            // below leave the published state unchanged.
                            LibraryOrganizingProbeResult(_organizingAvailable.value, _wishlistMatchCount.value)
                        }
                        _organizingAvailable.value = result.available
                        _wishlistMatchCount.value = result.wishlistMatchCount
                    }
                }
        }
    }

    private val _unnamedPlaces = MutableStateFlow<LibraryUnnamedPlacesState>(LibraryUnnamedPlacesState.Idle)
    internal val unnamedPlaces: StateFlow<LibraryUnnamedPlacesState> = _unnamedPlaces.asStateFlow()

    /**
     * `reminderGateway.snapshot()` is a plain call, not a flow. Bumping this counter is what makes
     * `reminderSnapshot` re-read it after the reminder is changed here.
     */
    private val reminderRefreshTick = MutableStateFlow(0)
    /**
     * Also re-read on every progress emission. The initial value is read synchronously when the
     * view model is built.
     */
    val reminderSnapshot: StateFlow<LibraryScanReminderGateway.Snapshot?> = combine(
        reminderRefreshTick,
        progress,
    ) { _, _ -> reminderGateway.snapshot() }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        reminderGateway.snapshot(),
    )

    /**
     * Set only when a reminder is requested with notifications off. Cleared by a successful
     * request, by clearing the reminder, or explicitly.
     */
    private val _reminderPermissionDenied = MutableStateFlow(false)
    val reminderPermissionDenied: StateFlow<Boolean> = _reminderPermissionDenied.asStateFlow()

    fun setScanEnabled(enabled: Boolean) {
        applyUserScanMode(if (enabled) LibraryScanUserMode.FullScan else LibraryScanUserMode.Off)
    }

    fun applyUserScanMode(mode: LibraryScanUserMode) {
        schedulerGateway.applyUserScanMode(mode)
    }

    /**
     * Returns false whenever scanning is disabled, even if foreground work remains.
     */
    fun canSpeedUp(capability: LibraryCapabilityProgressSnapshot, scanEnabled: Boolean): Boolean {
        if (!scanEnabled) return false
        return capability.hasForegroundWorkRemaining
    }

    fun shouldOfferReminder(capability: LibraryCapabilityProgressSnapshot, scanEnabled: Boolean): Boolean =
        LibraryScanReminderVisibility.shouldOffer(scanEnabled, capability)

    fun startTurboScan() {
        schedulerGateway.startTurboScan()
    }

    fun selectPriority(goal: LibraryAnalysisGoal) {
        // When people and photo analysis are both already enabled, only the priority is changed
        // and the scheduler is told. Otherwise the goal is selected through the preferences and
        // indexing is scheduled if needed.
        if (analysisPreferences.peopleEnabled && analysisPreferences.photoAnalysisEnabled) {
            analysisPreferences.changePriority(goal)
            schedulerGateway.noteEnhancementPriorityChanged()
        } else {
            analysisPreferences.selectPriority(goal)
            schedulerGateway.scheduleIndexIfNeeded()
        }
    }

    fun keepOrganizingInBackground() {
        schedulerGateway.scheduleIndexIfNeeded()
    }

    fun enableFeature(goal: LibraryAnalysisGoal) {
        analysisPreferences.enableForUse(goal)
        schedulerGateway.scheduleIndexIfNeeded()
    }

    /**
     * Disabling refreshes model downloads instead of scheduling indexing.
     */
    fun disableFeature(goal: LibraryAnalysisGoal) {
        analysisPreferences.disable(goal)
        schedulerGateway.refreshModelDownloads()
    }

    fun retryModelDownload() {
        schedulerGateway.refreshModelDownloads()
    }

    /**
     * Indexing is scheduled only when the user chooses to start; declining just records the
     * decision.
     */
    fun decideFollowUp(start: Boolean) {
        analysisPreferences.decideFollowUp(start)
        if (start) schedulerGateway.scheduleIndexIfNeeded()
    }

    fun skipInitialChoice() {
        analysisPreferences.skipInitialChoice()
    }

    /**
     * Returns before calling the gateway when notifications are disabled, so no reminder is stored
     * and the snapshot is not refreshed.
     */
    fun requestReminder(at: Date, repeatsForWeek: Boolean, notificationsEnabled: Boolean) {
        if (!notificationsEnabled) {
            _reminderPermissionDenied.value = true
            return
        }
        _reminderPermissionDenied.value = false
        reminderGateway.requestReminder(at, repeatsForWeek)
        // Forces `reminderSnapshot` to pick up the reminder just requested.
        reminderRefreshTick.value += 1
    }

    fun clearReminder() {
        reminderGateway.clear()
        _reminderPermissionDenied.value = false
        reminderRefreshTick.value += 1
    }

    fun clearReminderPermissionDenied() {
        _reminderPermissionDenied.value = false
    }

    /**
     * State moves to Loading and then to Ready or Failed. Any exception from the query or the
     * grouping yields Failed. Each call launches its own load.
     */
    fun loadUnnamedPlaces() {
        viewModelScope.launch {
            _unnamedPlaces.value = LibraryUnnamedPlacesState.Loading
            val next = runCatching {
                val rows = database.localAssetDao().getUnrecognizedPlaceAssets(5, 500)
                LibraryUnnamedPlacesState.Ready(LibraryUnnamedPlacesGrouping.group(rows))
            }.getOrDefault(LibraryUnnamedPlacesState.Failed)
            _unnamedPlaces.value = next
        }
    }
}
