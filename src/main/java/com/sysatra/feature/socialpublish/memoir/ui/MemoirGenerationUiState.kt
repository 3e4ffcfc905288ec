/*
 * Holds one immutable snapshot of the memoir generation screen: phase, photo selection, length and
 * style choices, billing status, progress counters and the flags that open each dialog or sheet.
 * The defaults describe the start of the config phase with loading still on, no photos and a cap
 * of 12. Body properties derive values from the constructor fields on every read, so they never go
 * stale, and they take no part in equals, hashCode or copy.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.feature.socialpublish.memoir.domain.MemoirBillingPrecheckStatus
import com.sysatra.feature.socialpublish.memoir.domain.MemoirBillingRowPresentation
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationPhase
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.memoir.domain.MemoirJobArtifactSpec
import com.sysatra.feature.socialpublish.memoir.domain.MemoirJobBillingMode
import com.sysatra.feature.socialpublish.memoir.domain.MemoirStyleAuthor
import com.sysatra.feature.socialpublish.memoir.domain.MemoirStyleWork

/**
 * Only constructor fields are compared and copied, so a change made through copy is seen as a new
 * state; the nullable pending caps and credit counts stay null until something sets them.
 */
data class MemoirGenerationUiState(
    val phase: MemoirGenerationPhase = MemoirGenerationPhase.Config,
    val isLoading: Boolean = true,
    val availableYears: List<Int> = emptyList(),
    val selectedYears: Set<Int> = emptySet(),
    val selectedRefs: List<String> = emptyList(),
    val displayPhotos: List<MemoirGenerationPhotoItem> = emptyList(),
    val pickerCandidates: List<MemoirGenerationPhotoItem> = emptyList(),
    val photoCap: Int = 12,
    val lengthPresetIndex: Int = 0,
    val styleAuthor: MemoirStyleAuthor = MemoirStyleAuthor.Plain,
    val styleWork: MemoirStyleWork = MemoirStyleWork.None,
    val billingMode: MemoirJobBillingMode = MemoirJobBillingMode.FirstFree,
    val billingPrecheck: MemoirBillingPrecheckStatus = MemoirBillingPrecheckStatus.Pending,
    val chapterCount: Int = 0,
    val canReplenish: Boolean = false,
    val progressTitle: String = "",
    val progressMessage: String = "",
    val progress: Double? = null,
    val savedPreview: MemoirSavedPreview? = null,
    val alertText: String? = null,
    val showPaidConflictConfirm: Boolean = false,
    val showCreditSpendConfirm: Boolean = false,
    val creditSpendCost: Int = 0,
    val creditsRemaining: Int? = null,
    val showExpandConfirm: Boolean = false,
    val pendingExpandCap: Int? = null,
    val showShrinkConfirm: Boolean = false,
    val pendingShrinkCap: Int? = null,
    val pendingShrinkRemoveCount: Int = 0,
    val showCreditsPaywall: Boolean = false,
    val showMembershipSheet: Boolean = false,
    val showPhotoPicker: Boolean = false,
    val progressVlCompleted: Int = 0,
    val progressVlTotal: Int = 0,
    val isFirstFreeRun: Boolean = false,
    val generating: Boolean = false,
    val preConfirmQuotaTotalDays: Int? = null,
) {
    // getOrElse falls back to 1500 for an index outside LENGTH_PRESETS, such as -1 or one past the
    // end, while index 0 picks the first preset.
    val targetTextLength: Int
        get() = MemoirGenerationSpec.LENGTH_PRESETS.getOrElse(lengthPresetIndex) { 1500 }

    // The fourth argument is a fixed 12, equal to the default photoCap, so in a default state both
    // counts passed to resolve are 12.
    val billingRow: MemoirBillingRowPresentation
        get() = MemoirBillingRowPresentation.resolve(
            billingMode,
            billingPrecheck,
            photoCap,
            12,
        )

    // Credits the pending larger tier costs, shown in the expand confirmation.
    val expandCost: Int
        get() = MemoirJobArtifactSpec.expectedCredits(false, pendingExpandCap ?: photoCap)

    // The tier the shrink confirmation shrinks from.
    val shrinkFrom: Int
        get() = photoCap
}
