/*
 * Runs a screen where the user picks screenshots from a pending pool, selects up to a quota limit,
 * analyzes the selection, and manages material entries that were already imported. All UI data
 * lives in one MutableStateFlow, and every change copies the current snapshot. At startup,
 * loadInitial fetches the quota, pool and entries, then asks StyleSampleLibraryPresenter to split
 * the pool into included and collapsed candidates and to report which refs are still pending.
 * Classification then screens those pending refs. Picker merges, removals, date overrides and
 * style-learning toggles each write to a store, then re-present the pool; the last three do so
 * through reloadMaterialState.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.MemoirMaterialEntryEntity
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.socialpublish.domain.MemoirImportQuota
import com.sysatra.feature.socialpublish.domain.MemoirScreenshotCandidate
import com.sysatra.feature.socialpublish.domain.MemoirScreenshotPicker
import com.sysatra.feature.socialpublish.domain.StyleSampleLibraryPresenter
import com.sysatra.feature.socialpublish.domain.StyleSamplePickerMerge
import com.sysatra.feature.socialpublish.service.MemoirMaterialEntryStore
import com.sysatra.feature.socialpublish.service.MemoirMaterialIngest
import com.sysatra.feature.socialpublish.service.MemoirScreenshotCandidateStore
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import com.sysatra.feature.socialpublish.service.StyleSampleScreenshotReader
import com.sysatra.feature.socialpublish.service.StyleSampleVerdictStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

@HiltViewModel
class PublishMaterialLibraryViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val candidateStore: MemoirScreenshotCandidateStore,
    internal val verdictStore: StyleSampleVerdictStore,
    internal val screenshotReader: StyleSampleScreenshotReader,
    internal val entryStore: MemoirMaterialEntryStore,
    internal val ingest: MemoirMaterialIngest,
    private val captionClient: SocialCaptionClient,
    private val tokenStore: AuthTokenStore,
) : ViewModel() {

    /**
     * The flow is internal and writable, so any writer must use update with copy; every emitted
     * value is then a whole snapshot.
     */
    internal val _state = MutableStateFlow(PublishMaterialLibraryUiState())
    val state: StateFlow<PublishMaterialLibraryUiState> = _state.asStateFlow()
    /**
     * Refs the user picked through the system picker are handed to the presenter as pins. They are
     * pruned to the current pool on each reload.
     */
    private val pinnedRefs = mutableSetOf<String>()
    internal val forcedCollapsedRefs = mutableSetOf<String>()
    /**
     * Serializes refreshPresentation, so the init, merge and reload paths cannot interleave
     * reading the pool with writing included and collapsed.
     */
    private val presentationMutex = Mutex()

    private var classifyJob: Job? = null
    private var analyzeJob: Job? = null
    /**
     * Once this is true, auto-selection after classification is skipped, so the user's choices are
     * not overwritten.
     */
    private var userEditedSelection = false
    /**
     * Cached from the last presentation. startClassify reads it through pendingRefs, so
     * refreshPresentation must run before classification starts.
     */
    private var latestPendingRefs: List<String> = emptyList()

    init { viewModelScope.launch { loadInitial() } }

    /**
     * cancelAnalyze also zeroes the analyze counters. The classify job is only cancelled.
     */
    fun onClearedScreen() {
        cancelAnalyze()
        classifyJob?.cancel()
    }

    fun toggleCollapsed() = _state.update { it.copy(collapsedExpanded = !it.collapsedExpanded) }

    /**
     * Removing a ref always succeeds, but adding one is silently refused at the limit. For
     * example, with a limit of 3 and three refs selected, toggling a fourth changes nothing, yet
     * the edited flag is still set.
     */
    fun toggleSelection(ref: String) {
        userEditedSelection = true
        val current = _state.value
        val next = current.selectedRefs.toMutableSet()
        when {
            ref in next -> next -= ref
            next.size >= current.quota.selectionLimit -> return
            else -> next += ref
        }
        _state.update { it.copy(selectedRefs = next) }
    }

    fun selectMostRecent() = applyMostRecent(fromUser = true)
    /**
     * Replaces the whole selection with the most recent included candidates, up to the limit. With
     * fromUser false, the automatic call after classification leaves userEditedSelection
     * untouched.
     */
    private fun applyMostRecent(fromUser: Boolean) {
        if (fromUser) userEditedSelection = true
        val current = _state.value
        val recent = MemoirScreenshotPicker.mostRecent(
            candidates = current.included,
            limit = current.quota.selectionLimit,
        )
        _state.update { it.copy(selectedRefs = recent.map(MemoirScreenshotCandidate::ref).toSet()) }
    }

    fun mergePickedUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val current = _state.value
            // Refs already imported as entries or ignored by the candidate store are passed as
            // blocked, so the plan can refuse them.
            val alreadyImported = entryStore.importedScreenshotRefs() +
                candidateStore.ignoredRefs()
            val visible = (current.included + current.collapsed).map { it.ref }.toSet()
            val plan = StyleSamplePickerMerge.plan(
                picked = uris.map { uri -> uri.also(::takePersistableRead).toString() },
                poolRefs = current.pool.map(MemoirScreenshotCandidate::ref).toSet(),
                visibleRefs = visible,
                selectedRefs = current.selectedRefs,
                blockedRefs = alreadyImported,
            )
            // When nothing is selectable, this returns without touching the selection, the pins or
            // the edited flag.
            if (plan.selections.isEmpty()) return@launch
            userEditedSelection = true
            pinnedRefs += plan.pins
            // Each addition uses the URI string as both ref and uri. Its capture time comes from
            // MediaStore and may be null.
            val addedCandidates = plan.additions.map { ref ->
                MemoirScreenshotCandidate(ref = ref, uri = ref, capturedAtMillis = queryCapturedAt(Uri.parse(ref)))
            }
            val merged = MemoirScreenshotPicker.sortedByRecency(current.pool + addedCandidates)
            val nextSelected = current.selectedRefs + plan.selections
            val limit = current.quota.selectionLimit
            val capped = nextSelected.toMutableSet()
            // Walk the recency order from its end, dropping selections until the limit holds.
            for (candidate in merged.asReversed()) {
                // For example, with merged order [x, y, z], selection {x, y, z} and a limit of 2,
                // the first reversed step removes z and the loop stops. Removing a ref that is not
                // selected changes nothing, and the walk continues.
                if (capped.size <= limit) break
                capped.remove(candidate.ref)
            }
            _state.update { it.copy(pool = merged, selectedRefs = capped) }
            // Re-presenting intersects the selection with the visible refs, so a pick that the
            // presenter does not show is dropped from the selection.
            refreshPresentation()
        }
    }

    fun startAnalyze() {
        cancelAnalyze()
        val current = _state.value
        // Refs are taken in included-then-collapsed order, keeping only selected ones, capped at
        // the limit. With none selected the method returns, and the state stays as cancelAnalyze
        // reset it.
        val refs = (current.included + current.collapsed)
            .filter { it.ref in current.selectedRefs }
            .take(current.quota.selectionLimit)
            .map(MemoirScreenshotCandidate::ref)
        val total = refs.size
        if (total == 0) return
        _state.update { it.copy(isAnalyzing = true, analyzeCompleted = 0, analyzeTotal = total) }
        // The snapshot captured before launch is passed along, so later state changes do not alter
        // this batch's inputs.
        analyzeJob = viewModelScope.launch { startAnalyzeBatch(this, refs, current, total) }
    }

    fun cancelAnalyze() {
        analyzeJob?.cancel()
        analyzeJob = null
        _state.update { it.copy(isAnalyzing = false, analyzeCompleted = 0, analyzeTotal = 0) }
    }

    fun confirmRemove(entryId: String) = _state.update {
        it.copy(dialog = MemoirImportDialog.RemoveConfirm(entryId))
    }

    /**
     * The dialog closes only after removal completes. The reload then prunes pins for refs that
     * left the pool.
     */
    fun performRemove(entryId: String) {
        viewModelScope.launch {
            entryStore.removeEntry(entryId)
            _state.update { it.copy(dialog = null) }
            reloadMaterialState()
        }
    }

    fun clearDialog() = _state.update { it.copy(dialog = null) }

    /**
     * The dialog is read before it is cleared. Only an Outcome with dismissOnOk closes the screen;
     * any other dialog is just cleared.
     */
    fun dismissDialog(dismissScreen: () -> Unit) {
        val outcome = _state.value.dialog
        _state.update { it.copy(dialog = null) }
        if (outcome is MemoirImportDialog.Outcome && outcome.dismissOnOk) dismissScreen()
    }

    fun setUseForStyleLearning(id: String, enabled: Boolean) {
        viewModelScope.launch { entryStore.setUseForStyleLearning(id, enabled); reloadMaterialState() }
    }

    /**
     * The picker starts at the entry's effective date as computed by the entry store.
     */
    fun openDatePicker(entry: MemoirMaterialEntryEntity) =
        _state.update { it.copy(datePickEntryId = entry.id, datePickMillis = entryStore.effectiveMillis(entry)) }

    fun confirmDate(millis: Long) {
        // With no entry open in the picker, the call does nothing.
        val entryId = _state.value.datePickEntryId ?: return
        viewModelScope.launch {
            entryStore.setPostDateOverride(entryId, millis)
            _state.update { it.copy(datePickEntryId = null) }
            reloadMaterialState()
        }
    }

    fun dismissDatePicker() = _state.update { it.copy(datePickEntryId = null) }
    /**
     * This is true only while a non-blank location exists with neither a determined year nor an
     * override. After confirmDate stores an override, it becomes false.
     */
    fun needsDateConfirm(entry: MemoirMaterialEntryEntity): Boolean =
        entry.location?.isNotBlank() == true && entry.determinedYear == null && entry.postDateOverrideMillis == null

    /**
     * Quota comes first, then the pool and entries. Presentation must precede classification
     * because classification reads the pending refs it records. Only this path auto-selects
     * afterwards.
     */
    private suspend fun loadInitial() {
        _state.update { it.copy(isLoadingStatus = true, statusFailed = false) }
        refreshQuota()
        val pool = candidateStore.pendingCandidates()
        val entries = entryStore.entries()
        _state.update {
            it.copy(isLoadingStatus = false, pool = pool, importedEntries = entries)
        }
        refreshPresentation()
        startClassify(autoSelectWhenFinished = true)
    }

    /**
     * A blank token or a failed fetch sets statusFailed and leaves remaining null for
     * MemoirImportQuota.resolve. Cancellation is rethrown so the coroutine still stops.
     */
    private suspend fun refreshQuota() {
        var remaining: Boolean? = null
        var unavailable = false
        val token = tokenStore.getAccessToken().orEmpty()
        if (token.isBlank()) {
            unavailable = true
        } else {
            // remaining holds the fetched firstGenerationUsed value, which resolve turns into the
            // quota.
            try { remaining = captionClient.fetchMemoirFirstGenerationStatus(token).firstGenerationUsed }
            catch (error: Throwable) { if (error is CancellationException) throw error; unavailable = true }
        }
        _state.update { it.copy(quota = MemoirImportQuota.resolve(remaining), statusFailed = unavailable) }
    }

    /**
     * The pinned and forced-collapsed sets are trimmed to refs still pending, so removed
     * candidates do not linger in them. Classification restarts without auto-selection.
     */
    internal suspend fun reloadMaterialState() {
        val pool = candidateStore.pendingCandidates(); val refs = pool.map(MemoirScreenshotCandidate::ref).toSet()
        pinnedRefs.retainAll(refs); forcedCollapsedRefs.retainAll(refs)
        val entries = entryStore.entries()
        _state.update { it.copy(pool = pool, importedEntries = entries) }
        refreshPresentation(); startClassify(autoSelectWhenFinished = false)
    }

    internal suspend fun refreshPresentation() = presentationMutex.withLock {
        val pool = _state.value.pool
        val verdicts = verdictStore.verdicts(pool.map(MemoirScreenshotCandidate::ref))
        // appGeneratedRefs is always empty here, so only pins and forced collapses shape the
        // split.
        val presentation = StyleSampleLibraryPresenter.present(
            pool = pool, verdicts = verdicts, appGeneratedRefs = emptySet(),
            pinnedRefs = pinnedRefs, forcedCollapsedRefs = forcedCollapsedRefs,
        )
        val visibleRefs = (presentation.included + presentation.collapsed).map { it.ref }.toSet()
        latestPendingRefs = presentation.pendingRefs
        _state.update {
            it.copy(
                included = presentation.included, collapsed = presentation.collapsed,
                selectedRefs = it.selectedRefs intersect visibleRefs,
            )
        }
    }

    /**
     * Any running classification is cancelled first. The total is the whole pool and the completed
     * count is what is no longer pending; for example, a pool of 10 with 4 pending starts at 6 of
     * 10.
     */
    private fun startClassify(autoSelectWhenFinished: Boolean) {
        classifyJob?.cancel()
        val pending = pendingRefs()
        val total = _state.value.pool.size
        // With nothing pending, screening ends at once, and the initial load may auto-select
        // immediately.
        if (pending.isEmpty()) {
            _state.update { it.copy(isScreening = false, screenTotal = 0, screenCompleted = 0) }
            if (autoSelectWhenFinished && !userEditedSelection) applyMostRecent(fromUser = false)
            return
        }
        _state.update { it.copy(isScreening = true, screenTotal = total, screenCompleted = (total - pending.size).coerceAtLeast(0)) }
        classifyJob = viewModelScope.launch {
            // The gate has two permits, which bounds concurrent classification work.
            // coroutineScope waits for every child before screening is marked done.
            val gate = Semaphore(2)
            coroutineScope { launchClassifyJobs(pending, gate, this@PublishMaterialLibraryViewModel) }
            _state.update { it.copy(isScreening = false) }
            if (autoSelectWhenFinished && !userEditedSelection) applyMostRecent(fromUser = false)
        }
    }
    private fun pendingRefs(): List<String> = latestPendingRefs

    /**
     * Cases are checked in order. With nothing inserted or skipped, the result is a failure
     * regardless of counts. A short batch then takes precedence, so 0 inserted, 2 duplicates and 3
     * of 4 screenshots succeeding reports partial with 0 inserted and 1 failed.
     */
    internal fun presentCommitOutcome(
        commitResult: MemoirMaterialEntryStore.CommitResult,
        successScreenshotCount: Int,
        batchTotal: Int,
    ) {
        val resources = context.resources
        val title = resources.getString(PublishMaterialLibraryCopy.alertTitleRes())
        val message: String
        val success: Boolean
        when {
            commitResult.insertedCount == 0 && commitResult.skippedDuplicateCount == 0 -> {
                message = resources.getString(PublishMaterialLibraryCopy.failedMessageRes())
                success = false
            }
            successScreenshotCount < batchTotal -> {
                message = PublishMaterialLibraryCopy.partial(
                    resources, commitResult.insertedCount, batchTotal - successScreenshotCount,
                )
                success = false
            }
            commitResult.insertedCount == 0 -> {
                message = PublishMaterialLibraryCopy.allDuplicates(
                    resources, commitResult.skippedDuplicateCount,
                )
                success = false
            }
            // For example, 3 inserted and 1 duplicate with a full batch gives
            // successWithDuplicates and counts as a success.
            commitResult.skippedDuplicateCount > 0 -> {
                message = PublishMaterialLibraryCopy.successWithDuplicates(
                    resources, commitResult.insertedCount, commitResult.skippedDuplicateCount,
                )
                success = true
            }
            else -> {
                message = PublishMaterialLibraryCopy.success(resources, commitResult.insertedCount)
                success = true
            }
        }
        _state.update {
            it.copy(dialog = MemoirImportDialog.Outcome(title, message, success))
        }
    }

    /**
     * Any failure is swallowed, for example a SecurityException when the URI grants no persistable
     * permission.
     */
    private fun takePersistableRead(uri: Uri) {
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }

    /**
     * DATE_TAKEN is in milliseconds and wins when it is positive. DATE_ADDED is in seconds and is
     * scaled, so 1_000 becomes 1_000_000. The result is null for no row, both values missing or
     * zero, or a failed query.
     */
    internal fun queryCapturedAt(uri: Uri): Long? = runCatching {
        context.contentResolver.query(
            uri, arrayOf(MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED),
            null, null, null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val takenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
            val addedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
            val taken = if (takenIndex >= 0) cursor.getLong(takenIndex) else 0L
            if (taken > 0L) taken else {
                val added = if (addedIndex >= 0) cursor.getLong(addedIndex) else 0L
                if (added > 0L) added * 1_000L else null
            }
        }
    }.getOrNull()
}
