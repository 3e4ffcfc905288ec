/*
 * Holds the immutable state for a screenshot material import screen: loading and failure flags for
 * status, a quota decision, three candidate lists with selected refs, screening and analysis
 * progress counts, imported entries, an optional dialog and date-pick fields.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.MemoirMaterialEntryEntity
import com.sysatra.feature.socialpublish.domain.MemoirImportQuota
import com.sysatra.feature.socialpublish.domain.MemoirImportQuotaDecision
import com.sysatra.feature.socialpublish.domain.MemoirScreenshotCandidate

/**
 * Defaults describe the state before anything loads: isLoadingStatus is true, lists and selections
 * are empty, and counts are zero. datePickMillis reads the clock only when an instance is built
 * without it; copy() carries the old value forward, so the time does not change on later updates.
 */
data class PublishMaterialLibraryUiState(
    val isLoadingStatus: Boolean = true,
    val statusFailed: Boolean = false,
    val quota: MemoirImportQuotaDecision = MemoirImportQuota.resolve(null),
    val pool: List<MemoirScreenshotCandidate> = emptyList(),
    val included: List<MemoirScreenshotCandidate> = emptyList(),
    val collapsed: List<MemoirScreenshotCandidate> = emptyList(),
    val collapsedExpanded: Boolean = false,
    val selectedRefs: Set<String> = emptySet(),
    val isScreening: Boolean = false,
    val screenCompleted: Int = 0,
    val screenTotal: Int = 0,
    val importedEntries: List<MemoirMaterialEntryEntity> = emptyList(),
    val isAnalyzing: Boolean = false,
    val analyzeCompleted: Int = 0,
    val analyzeTotal: Int = 0,
    val dialog: MemoirImportDialog? = null,
    val datePickEntryId: String? = null,
    val datePickMillis: Long = System.currentTimeMillis(),
)
