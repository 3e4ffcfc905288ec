/*
 * Holds the state of a photo-library scan in memory as observable flows and copies it to a
 * persistence layer from coroutines on an IO scope. Each state change rewrites `_progress`, and
 * most changes then call persist(), which takes a snapshot and saves it in the background unless a
 * later markComplete or markIdle has bumped persistGeneration. Workers poll the atomic pause and
 * stop flags through isPauseRequested and isHardStopRequested. At construction the saved pause
 * state is loaded first and then the saved progress. Each load is dropped if a start, resume,
 * pause or stop happens during the disk read. Turbo preview flows keep up to four photos per row
 * kind, plus a "recent" kind that clears itself after two seconds.
 */
package com.sysatra.feature.common

import android.os.SystemClock
import com.sysatra.core.datastore.LibraryScanProgressPersistence
import com.sysatra.core.datastore.PersistedScanProgress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Scoped as a singleton, so every injected caller shares the same flows, flags and start time.
 */
@Singleton
class LibraryScanProgressStore @Inject constructor(
    private val persistence: LibraryScanProgressPersistence
) {
    /**
     * SupervisorJob keeps one failed persistence write from cancelling the scope and blocking
     * later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _progress = MutableStateFlow(LibraryScanProgress())
    val progress: StateFlow<LibraryScanProgress> = _progress.asStateFlow()
    private val _turboPreviews = MutableStateFlow<Map<TurboProgressRowKind, TurboScanPreviewBatch>>(emptyMap())
    val turboPreviews: StateFlow<Map<TurboProgressRowKind, TurboScanPreviewBatch>> = _turboPreviews.asStateFlow()
    private val _recentPreviewKind = MutableStateFlow<TurboProgressRowKind?>(null)
    val recentPreviewKind: StateFlow<TurboProgressRowKind?> = _recentPreviewKind.asStateFlow()
    private val _duplicateClusteringActive = MutableStateFlow(false)
    val duplicateClusteringActive: StateFlow<Boolean> = _duplicateClusteringActive.asStateFlow()
    /**
     * Timer that clears recentPreviewKind. Only the latest one is kept, and it is cancelled
     * whenever a new preview arrives or previews are cleared.
     */
    private var recentPreviewJob: Job? = null
    /**
     * Wall-clock start of the current run. 0 means unknown; markComplete and markIdle reset it to
     * 0.
     */
    private var startedAtMillis: Long = 0L
    /**
     * Set for both soft pause and hard stop, so a hard stop also reads as a pause.
     */
    private val pauseRequested = AtomicBoolean(false)
    private val hardStopRequested = AtomicBoolean(false)
    /**
     * Bumped only by markComplete and markIdle. A save launched with an older value finds a
     * mismatch and skips, so it cannot bring back progress that was just cleared.
     */
    private val persistGeneration = AtomicInteger(0)
    // Bumped by every start, resume, pause or stop, so a disk read begun earlier is not applied.
    private val stateEpoch = AtomicInteger(0)

    /**
     * Pause state loads before progress, so hydrateFromPersistence finds any non-Active pause
     * already in memory and keeps it instead of the coarser saved isPaused flag.
     */
    init {
        scope.launch {
            val epoch = stateEpoch.get()
            hydratePauseState()
            hydrateFromPersistence(epoch)
        }
    }

    /**
     * Workers treat a hard stop as a pause too, so checking this one call is enough to halt work.
     */
    fun isPauseRequested(): Boolean = pauseRequested.get() || hardStopRequested.get()

    fun isHardStopRequested(): Boolean = hardStopRequested.get()

    /**
     * The epoch is bumped before anything else so that an initial load still in flight cannot
     * overwrite this pause. Turbo mode is switched off in the same update.
     */
    fun softPause() {
        stateEpoch.incrementAndGet()
        hardStopRequested.set(false)
        pauseRequested.set(true)
        _progress.update { current ->
            current.copy(
                isPaused = true,
                pauseState = LibraryScanPauseState.SoftPaused,
                isTurboActive = false
            )
        }
        persistPauseState(LibraryScanPauseState.SoftPaused)
        persist()
    }

    /**
     * Kept as a plain alias; a pause is always the soft kind.
     */
    fun pause() = softPause()

    /**
     * Sets both flags so that isPauseRequested and isHardStopRequested are both true. The pause
     * state is saved on its own and then the progress snapshot.
     */
    fun hardStop() {
        stateEpoch.incrementAndGet()
        hardStopRequested.set(true)
        pauseRequested.set(true)
        _progress.update { current ->
            current.copy(
                isPaused = true,
                pauseState = LibraryScanPauseState.HardStopped,
                isTurboActive = false
            )
        }
        persistPauseState(LibraryScanPauseState.HardStopped)
        persist()
    }

    /**
     * Forces isRunning true whatever the counts are, and leaves turbo and thermal state as they
     * were.
     */
    fun resume() {
        stateEpoch.incrementAndGet()
        hardStopRequested.set(false)
        pauseRequested.set(false)
        _progress.update { current ->
            current.copy(
                isRunning = true,
                isPaused = false,
                pauseState = LibraryScanPauseState.Active
            )
        }
        persistPauseState(LibraryScanPauseState.Active)
        persist()
    }

    fun pauseState(): LibraryScanPauseState = _progress.value.pauseState

    /**
     * Derived from the current pause state on every call, so it never drifts from progress.
     */
    fun userMode(): LibraryScanUserMode = LibraryScanUserMode.from(pauseState())

    /**
     * incremental defaults to true whenever the run starts past zero, which is a resume from
     * earlier work.
     */
    fun markStarted(
        totalCount: Int,
        processedCount: Int = 0,
        startedAt: Long = System.currentTimeMillis(),
        incremental: Boolean = processedCount > 0
    ) {
        stateEpoch.incrementAndGet()
        hardStopRequested.set(false)
        pauseRequested.set(false)
        // For example, an old total of 1000 with an incoming 900 and processedCount 0 gives 900;
        // with processedCount 50 it stays 1000.
        val stableTotal = stableLibraryTotal(_progress.value.totalCount, totalCount, processedCount)
        // The earlier start time is kept only when continuing the same run: processed above zero
        // on both sides and an unchanged total. Even then a positive startedAt wins, so the old
        // value is used only when the caller passes 0 or less.
        startedAtMillis = if (processedCount > 0 && _progress.value.totalCount == stableTotal && _progress.value.processedCount > 0) {
            if (startedAt > 0L) startedAt else startedAtMillis.takeIf { it > 0L } ?: startedAt
        } else {
            startedAt
        }
        // A fresh object replaces the old one, but turbo, thermal, priority and live semantic and
        // face counters carry over. etaText and pendingVisible are reset.
        val current = _progress.value
        persistPauseState(LibraryScanPauseState.Active)
        _progress.value = LibraryScanProgress(
            isRunning = true,
            isPaused = false,
            pauseState = LibraryScanPauseState.Active,
            isFinalizing = false,
            processedCount = processedCount.coerceAtLeast(0),
            totalCount = stableTotal,
            etaText = null,
            pendingVisible = 0,
            isTurboActive = current.isTurboActive,
            isIncremental = incremental,
            thermalPhase = current.thermalPhase,
            priorityProgress = current.priorityProgress,
            semanticLiveProcessed = current.semanticLiveProcessed,
            semanticLiveTotal = current.semanticLiveTotal,
            faceLiveProcessed = current.faceLiveProcessed,
            faceLiveTotal = current.faceLiveTotal
        )
        persist()
    }

    /**
     * Does not bump the epoch. Processed never moves backward: with 300/1000 running,
     * restoreRunning(1000, 200) gives 300 and 1000, matches the current state and returns without
     * saving.
     */
    fun restoreRunning(totalCount: Int, processedCount: Int) {
        val current = _progress.value
        val stableProcessed = max(processedCount.coerceAtLeast(0), current.processedCount)
        val stableTotal = stableLibraryTotal(current.totalCount, totalCount, stableProcessed)
        if (current.isRunning && current.totalCount == stableTotal && stableProcessed == current.processedCount) {
            return
        }
        // The pause request is cleared only when the state is Active and no hard stop is pending,
        // so a stop requested meanwhile stays in force.
        if (current.pauseState == LibraryScanPauseState.Active && !hardStopRequested.get()) {
            pauseRequested.set(false)
        }
        // Keeps the current pause state, so isRunning is true only when Active; a paused scan is
        // restored as paused.
        _progress.value = LibraryScanProgress(
            isRunning = current.pauseState == LibraryScanPauseState.Active,
            isPaused = current.pauseState.isPausedForUi,
            pauseState = current.pauseState,
            isFinalizing = false,
            processedCount = stableProcessed,
            totalCount = stableTotal,
            etaText = current.etaText,
            pendingVisible = current.pendingVisible,
            isTurboActive = current.isTurboActive,
            isIncremental = current.isIncremental,
            thermalPhase = current.thermalPhase,
            priorityProgress = current.priorityProgress,
            semanticLiveProcessed = current.semanticLiveProcessed,
            semanticLiveTotal = current.semanticLiveTotal,
            faceLiveProcessed = current.faceLiveProcessed,
            faceLiveTotal = current.faceLiveTotal
        )
        // Fills in a start time only when none is known, so an earlier real start is never
        // replaced.
        if (startedAtMillis <= 0L) {
            startedAtMillis = System.currentTimeMillis()
        }
        persist()
    }

    /**
     * Processed is monotonic and the total goes through stableLibraryTotal. For example, 500/1000
     * then updateProcessed(480, 0, …) stays 500/1000. Pause fields are left alone, so a paused
     * state can end up with isRunning true.
     */
    fun updateProcessed(processedCount: Int, totalCount: Int, etaText: String?, pendingVisible: Int = 0) {
        _progress.update { current ->
            val stableProcessed = max(processedCount, current.processedCount)
            val stableTotal = stableLibraryTotal(current.totalCount, totalCount, stableProcessed)
            current.copy(
                isRunning = true,
                processedCount = stableProcessed,
                totalCount = stableTotal,
                etaText = etaText,
                pendingVisible = pendingVisible
            )
        }
        persist()
    }

    /**
     * A zero or negative total drops any priority batch instead of making an empty one. Priority
     * progress is never saved.
     */
    fun beginPriorityBatch(total: Int) {
        val safeTotal = total.coerceAtLeast(0)
        if (safeTotal <= 0) {
            clearPriorityProgress()
            return
        }
        _progress.update { current ->
            current.copy(priorityProgress = LibraryScanPriorityProgress(processed = 0, total = safeTotal))
        }
    }

    /**
     * The result is never below the existing count and never above total. With 8 already recorded,
     * seed(5, 10) gives 8 and seed(12, 10) gives 10; seed(5, 6) gives max(5, 8) = 8, which is then
     * capped to 6.
     */
    fun seedSemanticLive(processed: Int, total: Int) {
        if (total <= 0) return
        _progress.update { current ->
            val nextProcessed = max(processed.coerceIn(0, total), current.semanticLiveProcessed ?: 0)
                .coerceAtMost(total)
            current.copy(
                semanticLiveProcessed = nextProcessed,
                semanticLiveTotal = total
            )
        }
    }

    /**
     * 语义进度推进一格，不超过 total。
     */
    fun advanceSemanticLive() {
        // Does nothing until seedSemanticLive has set both total and processed.
        _progress.update { current ->
            val total = current.semanticLiveTotal ?: return@update current
            val processed = current.semanticLiveProcessed ?: return@update current
            if (processed >= total) return@update current
            current.copy(semanticLiveProcessed = processed + 1)
        }
    }

    /**
     * Same clamping as seedSemanticLive, applied to the face counters. A non-positive total is
     * ignored.
     */
    fun seedFaceLive(processed: Int, total: Int) {
        if (total <= 0) return
        _progress.update { current ->
            val nextProcessed = max(processed.coerceIn(0, total), current.faceLiveProcessed ?: 0)
                .coerceAtMost(total)
            current.copy(
                faceLiveProcessed = nextProcessed,
                faceLiveTotal = total
            )
        }
    }

    /**
     * Does nothing until seedFaceLive has set both values, and stops at total.
     */
    fun advanceFaceLive() {
        _progress.update { current ->
            val total = current.faceLiveTotal ?: return@update current
            val processed = current.faceLiveProcessed ?: return@update current
            if (processed >= total) return@update current
            current.copy(faceLiveProcessed = processed + 1)
        }
    }

    /**
     * Ignored when no batch was started. Values are clamped into 0..total, so 15 against a total
     * of 10 records 10.
     */
    fun updatePriorityProcessed(processed: Int) {
        _progress.update { current ->
            val priority = current.priorityProgress ?: return@update current
            current.copy(priorityProgress = priority.copy(processed = processed.coerceIn(0, priority.total)))
        }
    }

    /**
     * Returns the same instance when priority is already null, so the StateFlow, which drops equal
     * values, emits nothing.
     */
    fun clearPriorityProgress() {
        _progress.update { current ->
            if (current.priorityProgress == null) current
            else current.copy(priorityProgress = null)
        }
    }

    /**
     * Sets processed and total straight to totalCount without the monotonic or stable-total rules,
     * and clears etaText.
     */
    fun markFinalizing(totalCount: Int) {
        _progress.update { current ->
            current.copy(
                isRunning = true,
                isPaused = false,
                isFinalizing = true,
                processedCount = totalCount,
                totalCount = totalCount,
                etaText = null
            )
        }
        persist()
    }

    /**
     * Each entry into turbo mode resets the thermal phase to Normal. Turbo state is not saved.
     */
    fun enterTurboMode() {
        _progress.update { current ->
            current.copy(
                isTurboActive = true,
                thermalPhase = TurboScanThermalPhase.Normal
            )
        }
    }

    /**
     * Leaving turbo also wipes previews, the recent kind and the duplicate-clustering flag through
     * clearTurboPreview.
     */
    fun exitTurboMode() {
        _progress.update { current ->
            current.copy(
                isTurboActive = false,
                thermalPhase = TurboScanThermalPhase.Normal
            )
        }
        clearTurboPreview()
    }

    /**
     * Ignored unless turbo is active and photos is non-empty. Only the first four photos are kept,
     * timestamped with elapsedRealtime, which wall-clock changes do not affect.
     */
    fun noteTurboPreview(kind: TurboProgressRowKind, photos: List<TurboScanPreviewPhoto>) {
        if (!_progress.value.isTurboActive) return
        if (photos.isEmpty()) return
        val batch = TurboScanPreviewBatch(
            photos = photos.take(4),
            publishedAt = SystemClock.elapsedRealtime()
        )
        // Replaces any earlier batch for the same kind; other kinds keep theirs.
        _turboPreviews.update { previews -> previews + (kind to batch) }
        _recentPreviewKind.value = kind
        // Cancelling the old timer leaves one two-second countdown per newest preview. The check
        // below clears the recent kind only if nothing has replaced it since.
        recentPreviewJob?.cancel()
        recentPreviewJob = scope.launch {
            delay(2_000)
            if (_recentPreviewKind.value == kind) {
                _recentPreviewKind.value = null
            }
        }
    }

    fun setDuplicateClusteringActive(active: Boolean) {
        _duplicateClusteringActive.value = active
    }

    /**
     * Also resets the duplicate-clustering flag, so each caller of this method turns that off as
     * well.
     */
    fun clearTurboPreview() {
        recentPreviewJob?.cancel()
        recentPreviewJob = null
        _recentPreviewKind.value = null
        _turboPreviews.value = emptyMap()
        _duplicateClusteringActive.value = false
    }

    fun setThermalPhase(phase: TurboScanThermalPhase) {
        _progress.update { current -> current.copy(thermalPhase = phase) }
    }

    /**
     * Turns off turbo and clears previews together with opening the sheet. Nothing here is saved.
     */
    fun showCompletionCelebration(snapshot: LibraryScanCompletionSnapshot) {
        _progress.update { current ->
            current.copy(
                isTurboActive = false,
                showCompletionSheet = true,
                completionSnapshot = snapshot
            )
        }
        clearTurboPreview()
    }

    fun dismissCompletionCelebration() {
        _progress.update { current ->
            current.copy(
                showCompletionSheet = false,
                completionSnapshot = null
            )
        }
    }

    /**
     * The generation is bumped before the state changes, so saves launched earlier skip their
     * write. The clearing coroutine carries its own generation and skips if another complete or
     * idle call follows. processedCount is set to the total.
     */
    fun markComplete() {
        hardStopRequested.set(false)
        pauseRequested.set(false)
        startedAtMillis = 0L
        val generation = persistGeneration.incrementAndGet()
        _progress.update { current ->
            current.copy(
                isRunning = false,
                isPaused = false,
                isFinalizing = false,
                processedCount = current.totalCount,
                etaText = null,
                pendingVisible = 0,
                isTurboActive = false,
                thermalPhase = TurboScanThermalPhase.Normal
            )
        }
        scope.launch {
            if (generation == persistGeneration.get()) {
                persistence.clearScanProgress()
            }
        }
    }

    /**
     * A soft pause or hard stop survives going idle; only an Active state has its flags reset.
     * Setting the flags inside update is repeatable if update retries. Fields not passed take the
     * LibraryScanProgress defaults, which drops priority progress and counts.
     */
    fun markIdle() {
        startedAtMillis = 0L
        val generation = persistGeneration.incrementAndGet()
        _progress.update { current ->
            val paused = current.pauseState == LibraryScanPauseState.SoftPaused ||
                current.pauseState == LibraryScanPauseState.HardStopped
            if (!paused) {
                hardStopRequested.set(false)
                pauseRequested.set(false)
            }
            LibraryScanProgress(
                isPaused = paused,
                pauseState = if (paused) current.pauseState else LibraryScanPauseState.Active,
                isTurboActive = current.isTurboActive,
                thermalPhase = current.thermalPhase,
                semanticLiveProcessed = current.semanticLiveProcessed,
                semanticLiveTotal = current.semanticLiveTotal,
                faceLiveProcessed = current.faceLiveProcessed,
                faceLiveTotal = current.faceLiveTotal
            )
        }
        // Like markComplete, saved progress is cleared only if no newer complete or idle call has
        // happened by the time this runs.
        scope.launch {
            if (generation == persistGeneration.get()) {
                persistence.clearScanProgress()
            }
        }
    }

    /**
     * Returns 0 when no run start is known.
     */
    fun startedAtMillis(): Long = startedAtMillis

    /**
     * Uses the epoch at call time, so a start, resume, pause or stop that happens during the read
     * cancels the apply.
     */
    suspend fun hydrateFromPersistence() {
        hydrateFromPersistence(stateEpoch.get())
    }

    /**
     * Keeps live state when a run with a known total is already in memory.
     */
    private suspend fun hydrateFromPersistence(epoch: Int) {
        val persisted = persistence.getScanProgress() ?: return
        if (epoch != stateEpoch.get()) return
        val current = _progress.value
        if (current.isRunning && current.totalCount > 0) return
        // A finished scan in memory means a saved in-progress record is stale, so it is deleted
        // instead of applied.
        if (!current.isRunning && !current.isPaused && !current.isFinalizing &&
            current.totalCount > 0 && current.processedCount >= current.totalCount
        ) {
            if (persisted.isRunning || persisted.isFinalizing || persisted.isPaused) {
                persistence.clearScanProgress()
            }
            return
        }
        // A non-positive saved start time leaves the in-memory value as it is.
        if (persisted.startedAtMillis > 0L) {
            startedAtMillis = persisted.startedAtMillis
        }
        // A non-Active pause already in memory wins. Otherwise a saved isPaused becomes
        // SoftPaused, since the progress record cannot tell soft from hard.
        val pause = current.pauseState.takeIf { it != LibraryScanPauseState.Active }
            ?: if (persisted.isPaused) LibraryScanPauseState.SoftPaused else LibraryScanPauseState.Active
        applyPauseFlags(pause)
        _progress.value = LibraryScanProgress(
            isRunning = persisted.isRunning && pause == LibraryScanPauseState.Active,
            isPaused = pause.isPausedForUi,
            pauseState = pause,
            isFinalizing = persisted.isFinalizing,
            processedCount = persisted.processedCount,
            totalCount = persisted.totalCount,
            etaText = null,
            pendingVisible = 0,
            isTurboActive = current.isTurboActive,
            thermalPhase = current.thermalPhase,
            priorityProgress = current.priorityProgress,
            semanticLiveProcessed = current.semanticLiveProcessed,
            semanticLiveTotal = current.semanticLiveTotal,
            faceLiveProcessed = current.faceLiveProcessed,
            faceLiveTotal = current.faceLiveTotal
        )
    }

    /**
     * Captures the epoch before the disk read and drops the result if any state change happened
     * meanwhile. A stored Active state changes nothing.
     */
    private suspend fun hydratePauseState() {
        val epoch = stateEpoch.get()
        val pause = LibraryScanPauseState.fromRaw(persistence.getPauseStateRaw())
        if (epoch != stateEpoch.get()) return
        if (pause == LibraryScanPauseState.Active) return
        applyPauseFlags(pause)
        _progress.update { current ->
            current.copy(
                isPaused = true,
                pauseState = pause,
                isTurboActive = false
            )
        }
    }

    /**
     * The only place that maps a pause state to both flags. HardStopped is the one case that sets
     * hardStopRequested.
     */
    private fun applyPauseFlags(pause: LibraryScanPauseState) {
        when (pause) {
            LibraryScanPauseState.Active -> {
                hardStopRequested.set(false)
                pauseRequested.set(false)
            }
            LibraryScanPauseState.SoftPaused -> {
                hardStopRequested.set(false)
                pauseRequested.set(true)
            }
            LibraryScanPauseState.HardStopped -> {
                hardStopRequested.set(true)
                pauseRequested.set(true)
            }
        }
    }

    /**
     * Saved by enum name, which hydratePauseState later turns back into a state through fromRaw.
     * These writes do not check persistGeneration.
     */
    private fun persistPauseState(pause: LibraryScanPauseState) {
        scope.launch {
            persistence.savePauseStateRaw(pause.name)
        }
    }

    /**
     * Skipped unless the scan is running, paused or finalizing, so an idle state never overwrites
     * the saved record. The progress snapshot and generation are taken now, but startedAtMillis is
     * read when the coroutine runs.
     */
    private fun persist() {
        val current = _progress.value
        if (!current.isRunning && !current.isPaused && !current.isFinalizing) return
        val generation = persistGeneration.get()
        scope.launch {
            if (generation == persistGeneration.get()) {
                persistence.saveScanProgress(
                    PersistedScanProgress(
                        isRunning = current.isRunning,
                        isPaused = current.isPaused,
                        isFinalizing = current.isFinalizing,
                        processedCount = current.processedCount,
                        totalCount = current.totalCount,
                        startedAtMillis = startedAtMillis
                    )
                )
            }
        }
    }

    /**
     * A non-positive incoming total keeps the current one, floored at 0. A smaller total is
     * accepted only before anything is processed; after that the total never shrinks. With a
     * current total of 1000: incoming 900 and processed 0 gives 900, processed 10 gives 1000, and
     * incoming 1200 gives 1200.
     */
    private fun stableLibraryTotal(current: Int, incoming: Int, processedCount: Int): Int {
        if (incoming <= 0) return current.coerceAtLeast(0)
        if (processedCount <= 0 && incoming < current) return incoming
        return max(current, incoming)
    }
}
