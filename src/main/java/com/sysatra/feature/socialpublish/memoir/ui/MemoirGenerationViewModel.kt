/*
 * Drives the memoir generation screen. It loads the persisted memory timeline with hidden media
 * and per-city overrides, derives a photo plan for the chosen years and photo cap, and publishes
 * everything through one MutableStateFlow of MemoirGenerationUiState. Edits to years, cap, length,
 * style and photos pass through recompute and updateSelection, which rebuild the plan, load
 * thumbnails and autosave a per-account config draft. A run resolves a request id from the stored
 * attempt session, hands the ordered selection to the longform orchestrator, mirrors its progress
 * into state, and on success assembles and saves a record before switching to Result. Billing
 * precheck, user cancellation, recovery of an in-flight job on load, and conflict or payment
 * errors all return the screen to Config through the same state.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.socialpublish.memoir.data.CityRepresentativeOverrideStore
import com.sysatra.feature.socialpublish.memoir.data.MemoirEssayPrefsStore
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.socialpublish.memoir.domain.LongformMemoirProgressPresentation
import com.sysatra.feature.socialpublish.memoir.domain.MemoirAttemptFingerprint
import com.sysatra.feature.socialpublish.memoir.domain.MemoirAttemptSession
import com.sysatra.feature.socialpublish.memoir.domain.MemoirBillingPrecheckStatus
import com.sysatra.feature.socialpublish.memoir.domain.MemoirBillingStatusLoader
import com.sysatra.feature.socialpublish.memoir.domain.MemoirCreateConflictClassifier
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationConfigDraft
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationConfigDraftSanitizer
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationDerivedPlan
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationFailureNotice
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationNarrativeBuilder
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationPhase
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationPlan
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationStartKind
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationTaskLifecycle
import com.sysatra.feature.socialpublish.memoir.domain.MemoirIllustrationCaptionBinder
import com.sysatra.feature.socialpublish.memoir.domain.MemoirJobBillingDecider
import com.sysatra.feature.socialpublish.memoir.domain.MemoirJobBillingMode
import com.sysatra.feature.socialpublish.memoir.domain.MemoirPhotoTierAction
import com.sysatra.feature.socialpublish.memoir.domain.MemoirPhotoTierTransition
import com.sysatra.feature.socialpublish.memoir.domain.MemoirRecordAssembler
import com.sysatra.feature.socialpublish.memoir.domain.MemoirStyleAuthor
import com.sysatra.feature.socialpublish.memoir.domain.MemoirStyleWork
import com.sysatra.feature.socialpublish.memoir.domain.MemoirTitleDedup
import com.sysatra.feature.socialpublish.memoir.domain.MemoirYearScope
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimeline
import com.sysatra.feature.socialpublish.memoir.service.MemoirLongformOrchestrator
import com.sysatra.feature.socialpublish.memoir.service.MemoirSelfPresenceResolver
import com.sysatra.feature.socialpublish.service.LongformJobRecoveryStore
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import com.sysatra.feature.socialpublish.service.SocialCaptionError
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Besides the public state, _state, captionClient and tokenStore are internal rather than private,
 * so code elsewhere in the module can reach them directly.
 */
@HiltViewModel
public class MemoirGenerationViewModel @Inject constructor(
    private val timelineStore: MemoryTimelineStore,
    private val overrideStore: CityRepresentativeOverrideStore,
    private val generationStore: MemoirGenerationStore,
    private val essayPrefs: MemoirEssayPrefsStore,
    private val recoveryStore: LongformJobRecoveryStore,
    private val orchestrator: MemoirLongformOrchestrator,
    private val selfPresenceResolver: MemoirSelfPresenceResolver,
    internal val captionClient: SocialCaptionClient,
    private val repository: SysaTraRepository,
    internal val tokenStore: AuthTokenStore,
    private val networkMonitor: NetworkMonitor,
) : ViewModel() {

    /**
     * Every write goes through update with copy. update retries atomically against concurrent
     * writers, so the thumbnail coroutines and the progress callbacks do not drop each other's
     * fields.
     */
    internal val _state = MutableStateFlow(MemoirGenerationUiState())
    public val state: StateFlow<MemoirGenerationUiState> = _state.asStateFlow()

    /**
     * Stays null until load finishes, and it already has hidden media filtered out. replenish,
     * runGeneration, loadPickerCandidates, persistGenerated and placeByRef return early or return
     * empty while it is null.
     */
    private var timeline: MemoryTimeline? = null
    /**
     * Media ids read once in load. They are excluded from the timeline, the derived plan, the
     * picker candidates and validRefs.
     */
    private var hidden: Set<String> = emptySet()
    /**
     * Per-city override lists read once in load. They are passed to the derived plan as
     * overrideByCity and to the replenish pool.
     */
    private var overrides: Map<String, List<String>> = emptyMap()
    /**
     * The plan from the latest recompute. applyPhotoCap reads its refs before and after
     * recomputing, and updateSelection reads its replenishPool to decide canReplenish.
     */
    private var derived: MemoirGenerationDerivedPlan = MemoirGenerationDerivedPlan.empty
    /**
     * Refs the user explicitly removed. They stay out of the plan and the replenish pool until the
     * picker re-adds them, and the set is emptied after a record is saved.
     */
    private var removedRefs: Set<String> = emptySet()

    /**
     * Set only by cancelRun and cleared at the start of each run or resume. The catch blocks check
     * it so that a user cancel produces no alert, no paywall and no extra phase change.
     */
    private var runCancelled: Boolean = false
    /**
     * Holds the load coroutine first and later the current run. cancelRun cancels whatever it
     * holds, even an unfinished load.
     */
    private var generationJob: Job? = null
    /**
     * Stays false during load so that draft restoration does not immediately rewrite the draft. It
     * is set once load ends and turned off again after a successful save.
     */
    private var configDraftAutosaveEnabled: Boolean = false
    /**
     * Each updateSelection call takes the next number, and its coroutine publishes only if that
     * number is still the latest. For example, if calls 1 and 2 overlap and call 1's thumbnails
     * arrive last, call 1 sees 1 != 2 and drops its stale result.
     */
    private var selectionSeq: Int = 0
    /**
     * The user id captured at the start of load. It lets the non-suspending accountBlocking key
     * the prefs store, and it reads as empty until load sets it.
     */
    private var essayAccountCache: String? = null

    init {
        // When captionClient needs a new token, it restores the session through the repository and
        // returns the fresh access token, or an empty string if there is none.
        captionClient.tokenRefresher = {
            repository.restoreSession()
            tokenStore.getAccessToken().orEmpty()
        }
        // Loading runs as generationJob, so a cancelRun issued before load ends also stops
        // loading.
        generationJob = viewModelScope.launch { load() }
        viewModelScope.launch {
            // Billing is fetched again only on the move from a known Offline precheck to online.
            // Other emissions, including repeated online values, do nothing.
            networkMonitor.isOnline.collect { online ->
                val wasKnownOffline = _state.value.billingPrecheck == MemoirBillingPrecheckStatus.Offline
                if (wasKnownOffline && online) {
                    loadBillingStatus()
                }
            }
        }
    }

    /**
     * MemoirGenerationTaskLifecycle decides whether leaving the screen cancels, given only whether
     * a run is active. A cancel here leaves runCancelled false, so the run's cancellation handler
     * resets the phase to Config.
     */
    public fun onDisappear() {
        if (MemoirGenerationTaskLifecycle.shouldCancelOnDisappear(_state.value.phase == MemoirGenerationPhase.Running)) {
            generationJob?.cancel()
        }
    }

    public fun cancelRun() {
        // Set before cancelling so that the handlers in the cancelled coroutine see a user cancel
        // and skip alerts.
        runCancelled = true
        generationJob?.cancel()
        generationJob = null
        // Session clearing, server-side cancel and the state reset happen in a new coroutine,
        // because generationJob has just been cancelled and cleared.
        viewModelScope.launch {
            essayPrefs.clearSession(account())
            // Uses the job id kept by the recovery store, or an empty string when nothing is
            // pending.
            val pendingId = recoveryStore.load()?.jobId.orEmpty()
            val token = tokenStore.getAccessToken().orEmpty()
            orchestrator.cancelPendingJob(pendingId, token)
            // Resets the progress fields so that a later run starts from a clean display.
            _state.update {
                it.copy(
                    phase = MemoirGenerationPhase.Config,
                    progressTitle = "",
                    progressMessage = "",
                    progress = null,
                    progressVlCompleted = 0,
                    progressVlTotal = 0,
                )
            }
        }
    }

    /**
     * Toggles one year in or out. An empty set means all years, because every consumer turns an
     * empty selection into a null year scope.
     */
    public fun selectYear(year: Int) {
        val selected = _state.value.selectedYears.toMutableSet()
        if (selected.contains(year)) selected.remove(year) else selected.add(year)
        applyYears(selected)
    }

    public fun selectAllYears() {
        applyYears(emptySet())
    }

    public fun selectPhotoCap(cap: Int) {
        val s = _state.value
        if (cap == s.photoCap) return
        // The tier decision uses the old cap, the new cap, the billing mode, the constant 12 and
        // how many photos are currently selected.
        when (MemoirPhotoTierTransition.action(s.photoCap, cap, s.billingMode, 12, s.selectedRefs.size)) {
            MemoirPhotoTierAction.Apply -> applyPhotoCap(cap)
            MemoirPhotoTierAction.ConfirmExpand -> _state.update { it.copy(showExpandConfirm = true, pendingExpandCap = cap) }
            is MemoirPhotoTierAction.ConfirmShrink -> {
                // The count to drop is the current selection minus the new cap. For example, 20
                // selected with a new cap of 12 asks to remove 8.
                val remove = s.selectedRefs.size - cap
                _state.update {
                    it.copy(
                        showShrinkConfirm = true,
                        pendingShrinkCap = cap,
                        pendingShrinkRemoveCount = remove,
                    )
                }
            }
        }
    }

    public fun confirmExpand() {
        // Does nothing if no expansion is pending. The dialog is cleared before applying, so
        // applyPhotoCap runs with the flags already reset.
        val cap = _state.value.pendingExpandCap ?: return
        _state.update { it.copy(showExpandConfirm = false, pendingExpandCap = null) }
        applyPhotoCap(cap)
    }

    public fun dismissExpand() {
        _state.update { it.copy(showExpandConfirm = false, pendingExpandCap = null) }
    }

    public fun confirmShrink() {
        // Does nothing if no shrink is pending. The actual trimming is done by
        // MemoirGenerationPlan.expandedRefs in applyPhotoCap.
        val cap = _state.value.pendingShrinkCap ?: return
        _state.update { it.copy(showShrinkConfirm = false, pendingShrinkCap = null) }
        applyPhotoCap(cap)
    }

    public fun dismissShrink() {
        _state.update { it.copy(showShrinkConfirm = false, pendingShrinkCap = null) }
    }

    public fun selectLengthIndex(index: Int) {
        // An index outside LENGTH_PRESETS is ignored, so lengthPresetIndex always stays a valid
        // preset index.
        if (index !in MemoirGenerationSpec.LENGTH_PRESETS.indices) return
        _state.update { it.copy(lengthPresetIndex = index) }
        persistConfigDraft()
    }

    public fun selectAuthor(author: MemoirStyleAuthor) {
        _state.update { it.copy(styleAuthor = author) }
        persistConfigDraft()
    }

    public fun selectWork(work: MemoirStyleWork) {
        _state.update { it.copy(styleWork = work) }
        persistConfigDraft()
    }

    public fun removePhoto(ref: String) {
        // Recording the removal keeps this ref out of later recomputes and replenishes, not just
        // out of the current selection.
        removedRefs = removedRefs + ref
        updateSelection(_state.value.selectedRefs.filterNot { it == ref })
    }

    public fun replenish() {
        // Fills the selection back toward the cap from a pool that excludes hidden and removed
        // refs. A null years value means all years.
        val tl = timeline ?: return
        val years = _state.value.selectedYears.takeIf { it.isNotEmpty() }
        val derivedPool = MemoirGenerationPlan.replenishPool(tl, years, overrides, hidden, removedRefs)
        val refs = MemoirGenerationPlan.replenishedRefs(
            currentRefs = _state.value.selectedRefs,
            pool = derivedPool,
            removedLocalIds = removedRefs,
            cap = _state.value.photoCap,
        )
        updateSelection(refs)
    }

    /**
     * Candidates and thumbnails load before the picker is shown, so it opens already populated.
     */
    public fun openPhotoPicker() {
        viewModelScope.launch {
            val items = loadPickerCandidates()
            _state.update { it.copy(showPhotoPicker = true, pickerCandidates = items) }
        }
    }

    public fun dismissPhotoPicker() {
        _state.update { it.copy(showPhotoPicker = false) }
    }

    public fun applyPickerSelection(refs: List<String>) {
        // Duplicates are dropped and the list is cut to the cap. For example, with cap 3, [a, a,
        // b, c, d] becomes [a, b, c].
        val unique = refs.distinct().take(_state.value.photoCap)
        // Refs that are newly picked and were removed earlier are taken out of removedRefs. This
        // lets the picker undo an explicit removal, which replenish never does.
        val restored = unique.toSet() - _state.value.selectedRefs.toSet()
        removedRefs = removedRefs - restored
        updateSelection(unique)
        _state.update { it.copy(showPhotoPicker = false) }
    }

    public fun startGeneration(explicitFirstFree: Boolean? = null) {
        val s = _state.value
        // Nothing happens without selected photos.
        if (s.selectedRefs.isEmpty()) return
        // The decision takes the explicit first-free choice, the billing mode, the cap, the
        // constant 12 and the selection size.
        val kind = MemoirJobBillingDecider.startKind(
            explicitFirstFree,
            s.billingMode,
            s.photoCap,
            12,
            s.selectedRefs.size,
        )
        when (kind) {
            is MemoirGenerationStartKind.ConfirmCreditSpend ->
                viewModelScope.launch { _state.update { it.copy(showCreditSpendConfirm = true) } }
            // Without an explicit choice, the run is first-free exactly when the billing mode is
            // FirstFree. runGeneration applies a further cap check.
            MemoirGenerationStartKind.Run ->
                runGeneration(isFirstFree = explicitFirstFree ?: (s.billingMode == MemoirJobBillingMode.FirstFree))
        }
    }

    public fun confirmCreditSpend() {
        _state.update { it.copy(showCreditSpendConfirm = false) }
        // After the user agrees to spend credits, the run is always started as paid.
        runGeneration(isFirstFree = false)
    }

    public fun dismissCreditSpend() {
        _state.update { it.copy(showCreditSpendConfirm = false) }
    }

    public fun confirmPaidConflict() {
        // Used after the server reported that the first free generation is already used. The mode
        // becomes Paid, so later starts are also treated as paid.
        _state.update { it.copy(showPaidConflictConfirm = false, billingMode = MemoirJobBillingMode.Paid) }
        runGeneration(isFirstFree = false)
    }

    public fun dismissPaidConflict() {
        _state.update { it.copy(showPaidConflictConfirm = false) }
    }

    public fun dismissAlert() {
        _state.update { it.copy(alertText = null) }
    }

    public fun dismissPaywall() {
        _state.update { it.copy(showCreditsPaywall = false) }
    }

    public fun openMembership() {
        _state.update { it.copy(showCreditsPaywall = false, showMembershipSheet = true) }
    }

    public fun dismissMembership() {
        _state.update { it.copy(showMembershipSheet = false) }
    }

    private suspend fun load() {
        // The account is cached first because applyConfigDraft and restoreAttemptStyle read it
        // through accountBlocking.
        essayAccountCache = tokenStore.getUserId().orEmpty()
        hidden = timelineStore.hiddenMediaIds()
        overrides = overrideStore.all()
        val persisted = timelineStore.loadPersisted()
        timeline = persisted?.filteringOut(hidden)
        // Needs hidden, overrides and the filtered timeline in place. It also fills
        // availableYears, which the draft sanitizer reads next.
        recompute(resetSelection = true)
        // A saved draft wins. Only when there is none is the last attempt's style restored.
        if (!applyConfigDraft()) restoreAttemptStyle()
        _state.update { it.copy(isLoading = false) }
        // Runs after isLoading is cleared, so the screen shows while the precheck is still
        // Pending.
        loadBillingStatus()
        try {
            // May suspend for the whole resumed job. The finally block still runs on cancellation
            // or failure.
            resumeInFlightIfNeeded()
        } finally {
            // Autosave turns on only after loading and only if the phase is still Config, or the
            // user cancelled a resumed job, which returns to Config. Until then, updateSelection
            // calls made while restoring the draft do not overwrite it. A resumed job that
            // reached Result leaves autosave off.
            configDraftAutosaveEnabled = runCancelled || _state.value.phase == MemoirGenerationPhase.Config
        }
    }

    /**
     * Reports Offline at once without a request. Otherwise it marks Pending, makes up to two
     * requests, and on success derives the billing mode from whether the first generation was
     * used.
     */
    internal suspend fun loadBillingStatus() {
        val online = networkMonitor.isOnline.value
        if (!online) {
            _state.update { it.copy(billingPrecheck = MemoirBillingPrecheckStatus.Offline) }
            return
        }
        _state.update { it.copy(billingPrecheck = MemoirBillingPrecheckStatus.Pending) }
        var lastError: Throwable? = null
        // Attempt 0 is the first request and attempt 1 the only retry. The online value was read
        // once at entry.
        for (attempt in 0..1) {
            try {
                val status = captionClient.fetchMemoirFirstGenerationStatus(tokenStore.getAccessToken().orEmpty())
                _state.update {
                    it.copy(
                        billingMode = MemoirJobBillingDecider.entryMode(status.firstGenerationUsed),
                        billingPrecheck = MemoirBillingPrecheckStatus.Known,
                    )
                }
                return
            } catch (e: Throwable) {
                lastError = e
                // A failure on the first attempt that MemoirBillingStatusLoader rejects for retry
                // ends the loop. A failure on the second attempt ends it anyway.
                if (attempt == 0 && !MemoirBillingStatusLoader.shouldRetry(e, online)) {
                    break
                }
            }
        }
        // This line is reached only after a caught failure, so lastError is already set, and the
        // failure status is built from it and the online flag.
        _state.update {
            it.copy(
                billingPrecheck = MemoirBillingPrecheckStatus.failure(online, lastError ?: Exception()),
            )
        }
    }

    private fun applyYears(years: Set<Int>) {
        _state.update { it.copy(selectedYears = years) }
        // Changing the year scope discards the current selection in favour of the new plan's refs.
        recompute(resetSelection = true)
    }

    private fun applyPhotoCap(cap: Int) {
        // The old selection and the old pool are captured before recompute replaces derived,
        // because expandedRefs compares the old pool with the new one.
        val currentSelected = _state.value.selectedRefs
        val oldPool = derived.refs
        // The length preset follows the cap through softCoupledLengthIndex, which starts from the
        // current index.
        _state.update { it.copy(photoCap = cap, lengthPresetIndex = MemoirGenerationSpec.softCoupledLengthIndex(cap, it.lengthPresetIndex)) }
        // This keeps the current refs, and its updateSelection call is superseded by the next one
        // through selectionSeq.
        recompute(resetSelection = false)
        updateSelection(MemoirGenerationPlan.expandedRefs(currentSelected, oldPool, derived.refs, cap))
        persistConfigDraft()
    }

    private fun recompute(resetSelection: Boolean) {
        // The budget passed is the current photoCap, so callers must set the cap in state before
        // recomputing.
        derived = MemoirGenerationDerivedPlan.make(
            timeline = timeline,
            selectedYears = _state.value.selectedYears,
            overrideByCity = overrides,
            hiddenLocalIds = hidden,
            removedLocalIds = removedRefs,
            budget = _state.value.photoCap,
        )
        // With reset, the plan's refs replace the selection. Without it, the current order is kept
        // and only the plan-derived fields change.
        val refs = if (resetSelection) derived.refs else _state.value.selectedRefs
        _state.update {
            it.copy(
                availableYears = derived.availableYears,
                chapterCount = derived.chapterPlans.size,
            )
        }
        updateSelection(refs)
    }

    private fun updateSelection(refs: List<String>) {
        // Takes the sequence number synchronously, before any suspension, so the call order
        // decides which result wins.
        val seq = ++selectionSeq
        viewModelScope.launch {
            val thumbs = timelineStore.thumbs(refs)
            if (seq != selectionSeq) return@launch
            // The thumbnail date comes first. If there is none, the start date of the first event
            // holding the ref is used, and 0 if no event holds it.
            val items = refs.map { ref ->
                MemoirGenerationPhotoItem(ref, thumbs[ref], thumbs[ref]?.dateTakenMillis ?: takenAtFromTimeline(ref))
            }.sortedBy { it.takenAtMillis }
            // Replenishing is offered only when below the cap and the pool still has a ref that is
            // neither selected nor removed. For example, cap 12 with 10 items and one such pool
            // ref gives true.
            val poolBacked = items.size < _state.value.photoCap &&
                derived.replenishPool.any { it !in refs && it !in removedRefs }
            _state.update { it.copy(selectedRefs = refs, displayPhotos = items, canReplenish = poolBacked) }
            // Runs after publishing, so the draft captures the refs just set. It is skipped while
            // autosave is off.
            persistConfigDraft()
        }
    }

    private fun takenAtFromTimeline(ref: String): Long =
        timeline?.events?.firstOrNull { ref in it.photoRefs }?.startDateMillis ?: 0L

    private suspend fun loadPickerCandidates(): List<MemoirGenerationPhotoItem> {
        // Returns an empty list when no timeline has been loaded.
        val tl = timeline ?: return emptyList()
        val years = _state.value.selectedYears.takeIf { it.isNotEmpty() }
        val clusters = MemoirYearScope.chapters(tl, selectedYears = years)
        // Takes every photo in the year scope that is not hidden, excluding only media known to be
        // video, since unknown media passes the != true check. Duplicates across chapters are
        // dropped.
        val refs = clusters.flatMap { cluster ->
            cluster.photoRefs.filter { it !in hidden && tl.media(it)?.isVideo != true }
        }.distinct()
        val thumbs = timelineStore.thumbs(refs)
        return refs.map { ref ->
            MemoirGenerationPhotoItem(ref, thumbs[ref], thumbs[ref]?.dateTakenMillis ?: takenAtFromTimeline(ref))
        }.sortedBy { it.takenAtMillis }
    }

    private fun runGeneration(isFirstFree: Boolean) {
        // The state is snapshotted once, so edits made during a run do not change its input.
        val s = _state.value
        val tl = timeline ?: return
        val years = s.selectedYears.takeIf { it.isNotEmpty() }
        // The empty-scope check and the blank-narrative check below raise the same alert without
        // starting a job.
        if (MemoirYearScope.isEmptyScope(tl, years, false)) {
            _state.update { it.copy(alertText = MemoirGenerationViewModel.EMPTY_SCOPE) }
            return
        }
        val narrative = MemoirGenerationNarrativeBuilder.render(tl, years)
        if (narrative.isBlank() || s.selectedRefs.isEmpty()) {
            _state.update { it.copy(alertText = MemoirGenerationViewModel.EMPTY_SCOPE) }
            return
        }
        // The fingerprint uses sorted years, so the order of selection does not matter, while
        // photo order does. resolveRequestId passes it with the stored session to
        // MemoirAttemptSession.resolve.
        val fingerprint = MemoirAttemptFingerprint.make(
            selectedYears = s.selectedYears.sorted(),
            orderedRefs = s.selectedRefs,
            targetTextLength = s.targetTextLength,
            targetPreset = "douban",
            styleAuthorId = s.styleAuthor.wireId,
            styleWorkId = s.styleWork.wireId,
        )
        runCancelled = false
        // Any earlier run is cancelled before the new one replaces it in generationJob.
        generationJob?.cancel()
        generationJob = viewModelScope.launch {
            val account = account()
            val requestId = resolveRequestId(account, fingerprint)
            persistAttemptStyle(account, s.styleAuthor.wireId, s.styleWork.wireId)
            // A run is free only if first-free was requested and the cap is at most 12. For
            // example, first-free with cap 20 gives a paid run.
            val freeRun = isFirstFree && s.photoCap <= 12
            _state.update {
                it.copy(
                    phase = MemoirGenerationPhase.Running,
                    progressTitle = "charge",
                    progressMessage = "charge",
                    progress = 0.12,
                    progressVlCompleted = 0,
                    progressVlTotal = 0,
                    isFirstFreeRun = freeRun,
                )
            }
            try {
                // The token, previous titles, family id and self-presence are all read inside the
                // try, so their failures reach the catch blocks below.
                val token = tokenStore.getAccessToken().orEmpty()
                val previousTitles = MemoirTitleDedup.previousTitles(generationStore.previousTitles())
                val familyId = tokenStore.getFamily()?.id
                val selfPresence = selfPresenceResolver.presenceByRef(s.selectedRefs, familyId)
                val result = orchestrator.runMemoirNoDraft(
                    input = MemoirLongformOrchestrator.Input(
                        orderedRefs = s.selectedRefs,
                        narrativeText = narrative,
                        topic = MemoirGenerationViewModel.TOPIC,
                        targetTextLength = s.targetTextLength,
                        targetPreset = "douban",
                        isFirstFree = freeRun,
                        requestId = requestId,
                        styleAuthorId = s.styleAuthor.wireId,
                        styleWorkId = s.styleWork.wireId,
                        previousTitles = previousTitles,
                        placeByRef = placeByRef(s.selectedRefs),
                        selfPresenceByRef = selfPresence,
                    ),
                    authToken = token,
                ) { p ->
                    val displayProgress = LongformMemoirProgressPresentation.displayProgress(
                        p.serverPhase,
                        p.progressPercent,
                        p.vlCompleted,
                        p.vlTotal,
                    )
                    // A null display progress keeps the previous value, so the bar never resets to
                    // empty on phases that report none.
                    _state.update {
                        it.copy(
                            progressTitle = p.serverPhase.orEmpty(),
                            progressMessage = p.serverPhase.orEmpty(),
                            progress = displayProgress ?: it.progress,
                            progressVlCompleted = p.vlCompleted,
                            progressVlTotal = p.vlTotal,
                        )
                    }
                }
                // The result is saved and the phase moves to Result only after the orchestrator
                // returns.
                persistGenerated(result, s, freeRun)
            } catch (cause: CancellationException) {
                // A cancel that did not come from the user, such as from onDisappear, still puts
                // the screen back to Config.
                if (!runCancelled) {
                    _state.update { it.copy(phase = MemoirGenerationPhase.Config) }
                }
                // Rethrown so that coroutine cancellation completes normally instead of being
                // swallowed.
                throw cause
            } catch (cause: SocialCaptionError.JobConflict) {
                if (runCancelled) return@launch
                // Only a conflict classified as first-generation-used moves to Paid and asks to
                // confirm. Any other conflict raises the generic failure alert.
                if (MemoirCreateConflictClassifier.isFirstGenerationUsedConflict(cause.body)) {
                    _state.update {
                        it.copy(
                            phase = MemoirGenerationPhase.Config,
                            billingMode = MemoirJobBillingMode.Paid,
                            showPaidConflictConfirm = true,
                        )
                    }
                } else {
                    fail(cause)
                }
            } catch (cause: SocialCaptionError.Http) {
                if (runCancelled) return@launch
                // 402 opens the credits paywall instead of an alert.
                if (cause.statusCode == 402) {
                    _state.update { it.copy(phase = MemoirGenerationPhase.Config, showCreditsPaywall = true) }
                } else {
                    fail(cause)
                }
            } catch (cause: Throwable) {
                if (!runCancelled) fail(cause)
            }
        }
    }

    private suspend fun persistGenerated(
        result: MemoirLongformOrchestrator.Result,
        state: MemoirGenerationUiState,
        isFreeRun: Boolean,
    ) {
        val tl = timeline ?: return
        // The saved record always uses the first variant.
        val variant = result.variants.first()
        val thumbs = timelineStore.thumbs(result.orderedRefs)
        // The city comes from the event holding the ref, or else the thumbnail's place name. The
        // country is kept only if it differs from the city, and the date prefers the thumbnail
        // over the event start.
        val placeByRef = result.orderedRefs.associateWith { ref ->
            val thumb = thumbs[ref]
            val event = tl.events.firstOrNull { ref in it.photoRefs }
            MemoirRecordAssembler.PlaceCaption(
                event?.cityName ?: thumb?.placeName,
                event?.countryName?.takeIf { it != event?.cityName },
                thumb?.dateTakenMillis ?: event?.startDateMillis,
            )
        }
        val captionFacts = MemoirRecordAssembler.captionFacts(
            orderedRefs = result.orderedRefs,
            placeByRef = placeByRef,
        )
        // Illustration captions in the variant's blocks are rebound to the facts built here before
        // the record is assembled.
        val variantForRecord = variant.copy(blocks = MemoirIllustrationCaptionBinder.rebind(variant.blocks, captionFacts))
        val input = MemoirRecordAssembler.Input(
            sourceJobId = result.jobId,
            variant = variantForRecord,
            orderedRefs = result.orderedRefs,
            selectedYears = state.selectedYears.sorted(),
            style = "douban",
            lengthPreset = state.targetTextLength.toString(),
            photoCap = state.photoCap,
            billingMode = if (result.creditsCharged <= 0 && isFreeRun) "first_free" else "paid",
            creditsCharged = result.creditsCharged,
            captionFactsByAssetId = captionFacts,
        )
        val saved = generationStore.save(MemoirRecordAssembler.snapshot(input))
        removedRefs = emptySet()
        // Autosave is turned off before the draft is cleared, so no later selection update can
        // recreate it after the Result phase.
        configDraftAutosaveEnabled = false
        essayPrefs.clearDraft(account())
        // Clearing the session means the next start resolves from an empty session.
        essayPrefs.clearSession(account())
        _state.update {
            it.copy(
                phase = MemoirGenerationPhase.Result,
                progress = 1.0,
                savedPreview = MemoirSavedPreview(recordId = saved.id, title = saved.title),
            )
        }
    }

    private fun fail(cause: Throwable) {
        // Does nothing after a user cancel. Otherwise it returns to Config with an alert key
        // chosen by MemoirGenerationFailureNotice from connectivity and the error.
        if (runCancelled) return
        val offline = MemoirGenerationFailureNotice.resolve(networkMonitor.isOnline.value, cause)
        _state.update {
            it.copy(
                phase = MemoirGenerationPhase.Config,
                alertText = if (offline == MemoirGenerationFailureNotice.OfflineNeedsNetwork) {
                    MemoirGenerationViewModel.OFFLINE
                } else {
                    MemoirGenerationViewModel.GENERIC
                },
            )
        }
    }

    private suspend fun resumeInFlightIfNeeded() {
        // Only resumes from Config.
        if (_state.value.phase != MemoirGenerationPhase.Config) return
        val pending = recoveryStore.load() ?: return
        // Resumes only a recorded job with a non-blank id and an empty draft token, and only when
        // an access token exists.
        if (pending.draftToken.isNotEmpty() || pending.jobId.isBlank()) return
        val token = tokenStore.getAccessToken().orEmpty()
        if (token.isBlank()) return
        runCancelled = false
        // Starts at progress 0.18 with an empty title until the first callback arrives.
        _state.update { it.copy(phase = MemoirGenerationPhase.Running, progressTitle = "", progressMessage = "", progress = 0.18) }
        try {
            // Passes the current selection, which load has just restored from the draft or the
            // plan.
            val resumed = orchestrator.resumeMemoirNoDraftIfPresent(_state.value.selectedRefs, token) { p ->
                val displayProgress = LongformMemoirProgressPresentation.displayProgress(
                    p.serverPhase,
                    p.progressPercent,
                    p.vlCompleted,
                    p.vlTotal,
                )
                _state.update {
                    it.copy(
                        progressTitle = p.serverPhase.orEmpty(),
                        progressMessage = p.serverPhase.orEmpty(),
                        progress = displayProgress ?: it.progress,
                        progressVlCompleted = p.vlCompleted,
                        progressVlTotal = p.vlTotal,
                    )
                }
            }
            if (resumed == null) {
                _state.update { it.copy(phase = MemoirGenerationPhase.Config) }
                return
            }
            // A resumed job is treated as free exactly when it charged no credits.
            persistGenerated(resumed, _state.value, resumed.creditsCharged <= 0)
        } catch (cause: CancellationException) {
            if (!runCancelled) _state.update { it.copy(phase = MemoirGenerationPhase.Config) }
            throw cause
        } catch (_: Throwable) {
            // Unlike a new run, a failed resume returns to Config without showing an alert.
            _state.update { it.copy(phase = MemoirGenerationPhase.Config) }
        }
    }

    private fun applyConfigDraft(): Boolean {
        // Returns false when the account has no draft, so the caller falls back to restoring the
        // style.
        val draft = essayPrefs.loadDraft(accountBlocking()) ?: return false
        // The draft is checked against the refs still in the timeline and the years the fresh plan
        // offers, so stale refs or years cannot be reintroduced.
        val sanitized = MemoirGenerationConfigDraftSanitizer.sanitized(
            draft = draft,
            validRefs = validRefs(),
            availableYears = derived.availableYears.toSet(),
        )
        removedRefs = sanitized.removedRefSet
        _state.update {
            it.copy(
                selectedYears = sanitized.selectedYears.toSet(),
                lengthPresetIndex = sanitized.lengthPresetIndex,
                styleAuthor = MemoirStyleAuthor.fromRawId(sanitized.styleAuthorRaw),
                styleWork = MemoirStyleWork.fromRawId(sanitized.styleWorkRaw),
                photoCap = sanitized.photoCap,
            )
        }
        // Rebuilds the plan with the restored years and cap. Its selection update is superseded by
        // the sanitized order set next.
        recompute(resetSelection = false)
        updateSelection(sanitized.orderedRefs)
        return true
    }

    private fun restoreAttemptStyle() {
        // Style is restored only when MemoirAttemptSession returns one for the stored session at
        // the current time.
        val pair = MemoirAttemptSession.lastAttemptStyle(essayPrefs.loadSession(accountBlocking()), System.currentTimeMillis()) ?: return
        _state.update {
            it.copy(
                styleAuthor = MemoirStyleAuthor.fromWireId(pair.first),
                styleWork = MemoirStyleWork.fromWireId(pair.second),
            )
        }
    }

    private fun persistConfigDraft() {
        // Saves only while autosave is on and the phase is Config, so progress and result states
        // never become drafts.
        if (!configDraftAutosaveEnabled || _state.value.phase != MemoirGenerationPhase.Config) return
        val s = _state.value
        essayPrefs.saveDraft(
            accountBlocking(),
            MemoirGenerationConfigDraft.make(
                selectedYears = s.selectedYears,
                orderedRefs = s.selectedRefs,
                removedRefs = removedRefs,
                photoCap = s.photoCap,
                lengthPresetIndex = s.lengthPresetIndex,
                styleAuthor = s.styleAuthor,
                styleWork = s.styleWork,
            ),
        )
    }

    /**
     * Stores the resolved session back before returning its request id.
     */
    private fun resolveRequestId(account: String, fingerprint: String): String {
        val existing = essayPrefs.loadSession(account)
        val nowMillis = System.currentTimeMillis()
        val resolved = MemoirAttemptSession.resolve(
            stored = existing,
            fingerprint = fingerprint,
            nowMillis = nowMillis,
            newId = UUID.randomUUID().toString(),
        )
        essayPrefs.saveSession(account, resolved)
        return resolved.requestId
    }

    private fun persistAttemptStyle(account: String, author: String?, work: String?) {
        // When persistStyle returns null, the stored session is left unchanged.
        val updated = MemoirAttemptSession.persistStyle(essayPrefs.loadSession(account), author, work) ?: return
        essayPrefs.saveSession(account, updated)
    }

    /**
     * All photo refs across the timeline's events minus hidden ones, or an empty set if no
     * timeline is loaded.
     */
    private fun validRefs(): Set<String> = timeline?.events?.flatMap { it.photoRefs }?.filterNot { it in hidden }?.toSet().orEmpty()

    /**
     * A suspending fresh read of the user id, used inside coroutines. The blocking variant below
     * returns the value cached by load.
     */
    private suspend fun account(): String = tokenStore.getUserId().orEmpty()

    private fun accountBlocking(): String = essayAccountCache.orEmpty()

    private fun placeByRef(refs: List<String>): Map<String, String> {
        // Each ref maps to the city of the first event holding it. Refs with no such event or an
        // empty city name are left out.
        val tl = timeline ?: return emptyMap()
        return refs.associateWith { ref ->
            tl.events.firstOrNull { ref in it.photoRefs }?.cityName.orEmpty()
        }.filterValues { it.isNotEmpty() }
    }

    /**
     * The first three are alert keys stored in alertText. TOPIC is sent as the topic of every run.
     */
    public companion object {
        public const val GENERIC: String = "generic"
        public const val OFFLINE: String = "offline"
        public const val EMPTY_SCOPE: String = "empty_scope"
        public const val TOPIC: String = "我的回忆录"
    }
}
