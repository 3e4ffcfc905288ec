package com.sysatra.feature.timeline

import com.sysatra.core.database.PrintQueueAddOutcome

/**
 * Sealed, so an exhaustive when over these toasts stops compiling until each new subtype is
 * handled.
 */
sealed class TimelineToast {
    data class Res(val id: Int, val args: List<Any> = emptyList()) : TimelineToast()

    data class External(val message: String) : TimelineToast()

    /**
     * Unlike Res, this also carries undoable, which stays false unless the caller passes true.
     */
    data class SetPlace(val id: Int, val args: List<Any> = emptyList(), val undoable: Boolean = false) : TimelineToast()

    data object RecommendUnavailable : TimelineToast()

    data object DateJumpFailed : TimelineToast()

    data class PrintQueue(val outcome: PrintQueueAddOutcome) : TimelineToast()

    data class FavoriteDone(val isFavorite: Boolean) : TimelineToast()

    data class NotDuplicateRemoved(val outcome: DuplicatePairRejectOutcome) : TimelineToast()

    data class ScreenshotCleanDone(val count: Int) : TimelineToast()

    data class DuplicateCleanDone(val count: Int) : TimelineToast()

    data class ReclassifyDone(val chip: TimelineLibraryChip) : TimelineToast()
}
