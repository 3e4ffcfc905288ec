/*
 * Analyzes the ordered refs one at a time against a fixed state snapshot and gathers entry drafts.
 * The drafts are committed in one call only after the loop ends. Then the progress fields are
 * reset, the state is reloaded and the outcome is reported against batchTotal.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.MemoirMaterialEntryDraft
import com.sysatra.feature.socialpublish.service.MemoirMaterialEntryStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

internal suspend fun PublishMaterialLibraryViewModel.startAnalyzeBatch(
    scope: CoroutineScope,
    ordered: List<String>,
    snapshot: PublishMaterialLibraryUiState,
    batchTotal: Int,
) { // 逐张解析并分析，落库后收尾并呈现结果。
    var started = 0
    val collected = mutableListOf<MemoirMaterialEntryDraft>()
    var nonEmpty = 0
    try {
        for (ref in ordered) {
            // Counted before the skip, so an unresolved ref still shows in the next update. With
            // refs A (unresolved) and B, analyzeCompleted becomes 2 after B.
            started++
            scope.ensureActive()
            val candidate = snapshot.pool.firstOrNull { it.ref == ref }
            val resolved = candidateStore.resolveUri(ref, candidate?.uri)
            if (resolved == null) continue
            // The capture time comes from the snapshot, then from the resolved URI, and otherwise
            // from the current clock.
            val capturedAt = candidate?.capturedAtMillis ?: queryCapturedAt(resolved)
            val instant = capturedAt ?: System.currentTimeMillis()
            val entries = ingest.analyze(ref, resolved, instant)
            if (entries.isNotEmpty()) {
                collected.addAll(entries)
                // Counts refs that gave at least one entry, not entries.
                nonEmpty += 1
            }
            _state.update { it.copy(analyzeCompleted = started) }
        }
    } catch (error: CancellationException) {
        _state.update {
            it.copy(isAnalyzing = false, analyzeCompleted = 0, analyzeTotal = 0)
        }
        reloadMaterialState()
        // The drafts gathered so far are dropped uncommitted, and the cancellation still
        // propagates.
        throw error
    }

    // 落库。
    val commit = if (collected.isEmpty()) {
        // The store is not called when nothing was collected.
        MemoirMaterialEntryStore.CommitResult(0, 0)
    } else entryStore.commit(collected)

    // 收尾。
    _state.update {
        it.copy(
            isAnalyzing = false,
            analyzeCompleted = 0,
            analyzeTotal = 0,
        )
    }
    reloadMaterialState()
    presentCommitOutcome(commit, nonEmpty, batchTotal)
}
