package com.sysatra.feature.socialpublish.memoir.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.socialpublish.memoir.data.CharacterSketchStore
import com.sysatra.feature.socialpublish.memoir.data.CityRepresentativeOverrideStore
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.data.MemoirTimelineCreationState
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineRebuildScheduler
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchBillingDecider
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchChargeClassifier
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchChargeFailure
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchMode
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchRequest
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchSummary
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchSummaryBuilder
import com.sysatra.feature.socialpublish.memoir.domain.CityRepresentativeResolver
import com.sysatra.feature.socialpublish.memoir.domain.MemoirHubStage
import com.sysatra.feature.socialpublish.memoir.domain.MemoirHubStateResolver
import com.sysatra.feature.socialpublish.memoir.domain.MemoirOrganizingGate
import com.sysatra.feature.socialpublish.memoir.domain.MemoirRefreshToken
import com.sysatra.feature.socialpublish.memoir.domain.MemoryCityCluster
import com.sysatra.feature.socialpublish.memoir.service.CharacterSketchPlaceCategoryService
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the memoir hub screen: reads the persisted timeline and latest sketch, resolves the hub
 * stage from organizing progress and place coverage, assembles the per-city preview thumbnails,
 * and runs the character-sketch generation.
 *
 * The timeline is built by [MemoryTimelineRebuildScheduler]; the hub never builds it itself.
 */
@HiltViewModel
class MemoirHubViewModel @Inject constructor(
    private val store: MemoryTimelineStore,
    private val sketchStore: CharacterSketchStore,
    private val generationStore: MemoirGenerationStore,
    private val overrideStore: CityRepresentativeOverrideStore,
    private val scanProgressStore: LibraryScanProgressStore,
    private val placeCoverageStore: PlaceCoverageStore,
    private val indexStateStore: LibraryIndexStateStore,
    /** Timeline-build owner — the screen reads its progress and starts builds. */
    internal val rebuildScheduler: MemoryTimelineRebuildScheduler,
    private val captionClient: SocialCaptionClient,
    /** Used to restore the session before re-reading the access token. */
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    /** Supplies the payload's place-category stats. */
    private val placeCategoryService: CharacterSketchPlaceCategoryService,
) : ViewModel() {

    private val _state = MutableStateFlow(MemoirHubUiState())
    val state: StateFlow<MemoirHubUiState> = _state.asStateFlow()

    /** Live timeline-creation progress, forwarded from the shared scheduler. */
    val creationState: StateFlow<MemoirTimelineCreationState> = rebuildScheduler.creationState

    /**
     * No replay, so a refresh only reaches the collector started in init; the single-slot buffer
     * keeps at most one pending request.
     */
    private val refreshRequests = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        // Re-auth for the API client: restore the session, then read the fresh local token.
        captionClient.tokenRefresher = {
            // The session is restored first so the token read next is the refreshed one; a missing
            // token becomes an empty string.
            repository.restoreSession()
            tokenStore.getAccessToken().orEmpty()
        }
        viewModelScope.launch {
            // collect runs publishHub() one call at a time for refresh requests, but the scan,
            // coverage and creation collectors below call it from their own coroutines, so passes
            // can overlap and the last _state update wins.
            refreshRequests.collect {
                publishHub()
            }
        }
        viewModelScope.launch {
            // Ticks from a running scan, and the update that ends it, repaint; other idle progress
            // updates are ignored.
            var wasRunning = false
            scanProgressStore.progress
                .collect { progress ->
                    val finished = wasRunning && !progress.isRunning
                    wasRunning = progress.isRunning
                    if (progress.isRunning || finished) {
                        // Inclusivity/coverage changes mid-scan; surface it on the hub.
                        publishHub()
                    }
                }
        }
        viewModelScope.launch {
            // Repaint on every coverage update.
            placeCoverageStore.snapshot.collect { publishHub() }
        }
        viewModelScope.launch {
            // A timeline-creation transition changes the hub stage and the timeline shown, so
            // repaint instead of waiting for the next scan/coverage tick.
            creationState.collect {
                publishHub()
            }
        }
    }

    /**
     * Requests a re-read of the persisted timeline, latest sketch, generation count and place
     * coverage. Does NOT build the timeline — the shared scheduler owns building.
     */
    fun refresh() {
        // tryEmit never suspends here: with one extra buffer slot and DROP_OLDEST it always
        // succeeds, so several refresh() calls made while a publishHub() is running collapse into
        // one more re-read.
        refreshRequests.tryEmit(Unit)
    }

    internal suspend fun publishHub() {
        val progress = scanProgressStore.progress.value
        val signal = MemoirOrganizingGate.signal(
            progress.isRunning,
            progress.isPaused,
            progress.isFinalizing,
            progress.processedCount,
            progress.totalCount,
            progress.displayProgress,
            progress.etaText,
            indexStateStore.getCompletedMediaCount(),
            progress.safeProcessed,
        )
        val geocodingPending = store.pendingGeocodingCount()
        val eligiblePhotoCount = store.eligiblePhotoCount()
        val hiddenMediaIds = store.hiddenMediaIds()
        // Hidden media are removed once here, so the resolver, previews and summary never see
        // them.
        val timeline = store.loadPersisted()?.filteringOut(hiddenMediaIds)
        val coverage = placeCoverageStore.snapshot.value
        // Coverage readiness applies only once the report has a known denominator; otherwise fall
        // back to the organizing signal and the pending geocoding count.
        val report = coverage.report
        // An unknown denominator disables both coverage checks, even when the content or metadata
        // part of the report is present.
        val hasContentDenominator = report.content != null && !report.isDenominatorUnknown
        val contentReady = if (hasContentDenominator) coverage.contentReady else signal.isComplete
        val hasMetadataDenominator = report.metadata != null && !report.isDenominatorUnknown
        // Fallback: place readiness means no photo is still waiting for geocoding.
        val placeReady = if (hasMetadataDenominator) coverage.placeReady else geocodingPending == 0
        // Without a metadata denominator GPS readiness does not block the hub at all.
        val gpsReady = if (hasMetadataDenominator) coverage.gpsReady else true
        val snapshot = MemoirHubStateResolver.resolve(
            signal,
            geocodingPending,
            eligiblePhotoCount,
            timeline,
            contentReady,
            placeReady,
            gpsReady,
            coverage.metadataConfirmed,
            coverage.metadataTotal,
        )
        // Logged only while the hub is blocked, to show which blocker and counts caused it.
        if (snapshot.stage == MemoirHubStage.NotReady) {
            Log.i(
                "MemoirHub",
                "notReady blocker=${snapshot.notReady} organizing=${signal.organizedCount}/${signal.totalCount} " +
                    "complete=${signal.isComplete} paused=${signal.isPaused} contentReady=$contentReady " +
                    "placeReady=$placeReady gpsReady=$gpsReady " +
                    "geocodingPending=$geocodingPending eligible=$eligiblePhotoCount",
            )
        }
        val overrides = overrideStore.all()
        val previewItems = if (timeline == null) {
            emptyList()
        } else {
            // Cities are taken in timeline order and cut after PREVIEW_COUNT refs, so with 3
            // visible refs in the first city and 4 in the second the preview shows 3 plus 2 and
            // later cities show nothing.
            val previewResources = timeline.byCity
                .flatMap { cluster -> visibleRepresentativeRefs(cluster, overrides, hiddenMediaIds) }
                .take(PREVIEW_COUNT)
            val thumbs = store.thumbs(previewResources)
            // A ref with no stored thumbnail gets a null thumbnail rather than being dropped.
            previewResources.map { MemoirPreviewItem(it, thumbs[it], timeline.media(it)) }
        }
        val latestSketch = sketchStore.latest()
        val versions = sketchStore.versions()
        val sketchSummary = timeline?.let { CharacterSketchSummaryBuilder.build(it) }
        // A failed count read shows 0 instead of aborting the whole repaint.
        val generationCount = runCatching { generationStore.count() }.getOrDefault(0)
        _state.update { current ->
            current.copy(
                snapshot = snapshot,
                timeline = timeline,
                previewThumbs = previewItems,
                sketch = latestSketch,
                sketchVersionCount = versions.size,
                sketchSummary = sketchSummary,
                refreshToken = MemoirRefreshToken.make(
                    signal,
                    geocodingPending,
                    Locale.getDefault().toLanguageTag(),
                ),
                libraryCount = generationCount,
            )
        }
    }

    /** Starts a timeline build; progress is reported by [rebuildScheduler]. */
    fun generateTimeline() {
        rebuildScheduler.createTimeline()
    }

    /** Generates a character sketch from the current timeline. */
    fun generateSketch() {
        viewModelScope.launch {
            // Nothing runs when no timeline is shown; the summary uses the already hidden-filtered
            // timeline in the state.
            val summary = payloadSketchSummary() ?: return@launch
            runSketch(summary, paid = false)
        }
    }

    /** Opens the paid re-generate confirmation dialog with the remaining quota, if it loads. */
    fun presentRegenerateConfirm() {
        viewModelScope.launch {
            val quota = runCatching {
                // A failed quota fetch still opens the dialog, with the quota left null.
                captionClient.fetchQuota(tokenStore.getAccessToken().orEmpty())
            }.getOrNull()
            _state.update {
                it.copy(showRegenerateConfirm = true, regenerateCreditsRemaining = quota)
            }
        }
    }

    /**
     * Only the flag is cleared; the last fetched quota stays in the state.
     */
    fun dismissRegenerateConfirm() {
        _state.update { it.copy(showRegenerateConfirm = false) }
    }

    /** Closes the confirmation and runs a paid generation. */
    fun confirmRegenerate() {
        // The dialog closes right away, before the generation starts.
        _state.update { it.copy(showRegenerateConfirm = false) }
        viewModelScope.launch {
            val summary = payloadSketchSummary() ?: return@launch
            runSketch(summary, paid = true)
        }
    }

    /**
     * Builds the generation payload summary from the shown timeline, with place-category stats
     * limited to the eligible local identifiers.
     */
    private suspend fun payloadSketchSummary(): CharacterSketchSummary? {
        val timeline = _state.value.timeline ?: return null
        val ids = store.eligibleLocalIdentifiers()
        return CharacterSketchSummaryBuilder.build(
            from = timeline,
            placeCategories = placeCategoryService.stats { ref -> ref in ids },
        )
    }

    /** Dismisses the sketch-error feedback. */
    fun dismissSketchError() {
        _state.update { it.copy(regenerateError = null) }
    }

    /** Dismisses the paywall. */
    fun dismissPaywall() {
        _state.update { it.copy(showCreditsPaywall = false) }
    }

    /** Closes the membership screen. */
    fun dismissMembership() {
        _state.update {
            it.copy(
                showMembershipSheet = false,
            )
        }
    }

    /** Opens the membership screen and hides the paywall. */
    fun openMembership() {
        // Both flags change in one update, so the paywall and membership screen are never shown
        // together.
        _state.update {
            it.copy(
                showCreditsPaywall = false,
                showMembershipSheet = true,
            )
        }
    }

    /**
     * Runs one sketch generation; [paid] forces a paid request. Failures are classified into the
     * free-quota notice, the paywall, or a generic error.
     */
    private suspend fun runSketch(
        summary: CharacterSketchSummary,
        paid: Boolean,
    ) {
        _state.update {
            // Clears any earlier notice before the attempt so a stale one is not shown alongside
            // the new result.
            it.copy(isSketchGenerating = true, sketchFailed = false, sketchFailureReason = null)
        }
        val hasGenerated = sketchStore.hasGenerated()
        val mode = CharacterSketchBillingDecider.mode(hasLocalVersion = hasGenerated)
        // A request is paid either when the user confirmed a paid regenerate or when the billing
        // decider says so because a sketch was generated before; otherwise the request keeps its
        // default mode.
        val request = if (paid || mode == CharacterSketchMode.Paid) {
            CharacterSketchRequest(
                summary = summary,
                mode = CharacterSketchMode.Paid,
                // New idempotency key per paid attempt.
                clientGenerationId = UUID.randomUUID().toString(),
            )
        } else {
            CharacterSketchRequest(summary = summary)
        }
        runCatching {
            captionClient.generateCharacterSketch(
                request = request,
                token = tokenStore.getAccessToken().orEmpty(),
            )
        }.onSuccess { response ->
            sketchStore.save(sketchText = response.sketchText)
            // Latest sketch and version count are re-read after saving so the state matches the
            // store.
            _state.update {
                it.copy(
                    sketch = sketchStore.latest(),
                    sketchVersionCount = sketchStore.versions().size,
                    isSketchGenerating = false,
                    sketchFailed = false,
                )
            }
        }.onFailure { throwable ->
            val regenerateCopy = if (paid) REGEN_FAILED else null
            // A null classification is a generic failure: a free attempt shows the notice, a paid
            // one shows REGEN_FAILED.
            when (CharacterSketchChargeClassifier.classify(throwable)) {
                null -> {
                    _state.update {
                        it.copy(
                            isSketchGenerating = false,
                            sketchFailed = !paid,
                            regenerateError = regenerateCopy,
                        )
                    }
                }
                // The same code goes to the notice for a free attempt and to the error for a paid
                // one, never both.
                CharacterSketchChargeFailure.FreeQuotaExhausted ->
                    _state.update {
                        it.copy(
                            isSketchGenerating = false,
                            sketchFailed = !paid,
                            sketchFailureReason = if (!paid) FREE_LIMIT else null,
                            regenerateError = if (paid) FREE_LIMIT else null,
                        )
                    }
                // Only the paywall is raised; the notice stays off because it was cleared when the
                // attempt started.
                CharacterSketchChargeFailure.InsufficientCredits ->
                    _state.update {
                        it.copy(isSketchGenerating = false, showCreditsPaywall = true)
                    }
            }
        }
    }

    /**
     * Per timeline city, the non-hidden representative refs to show: the resolved refs (overrides
     * first) minus hidden ones, falling back to the city's generated representatives minus hidden
     * ones when nothing resolved stays visible.
     */
    private fun visibleRepresentativeRefs(
        cluster: MemoryCityCluster,
        overrides: Map<String, List<String>>,
        hiddenMediaIds: Set<String>,
    ): List<String> = CityRepresentativeResolver.resolvedRefs(cluster, overrides)
        .filterNot { it in hiddenMediaIds }
        .ifEmpty { cluster.representativePhotoRefs.filterNot { it in hiddenMediaIds } }

    companion object {
        /** Maximum number of preview thumbnails. */
        const val PREVIEW_COUNT = 5
        /**
         * Codes, not display text: they are stored in sketchError or sketchNoticeCode.
         */
        private const val REGEN_FAILED = "REGEN_FAILED"
        private const val FREE_LIMIT = "FREE_LIMIT"
    }
}
