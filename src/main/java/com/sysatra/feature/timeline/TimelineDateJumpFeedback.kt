/*
 * Maps a date-jump decision to user feedback: only GiveUp counts as failure, KeepWaiting keeps the
 * progress toast, and every other outcome dismisses it.
 */
package com.sysatra.feature.timeline

internal object TimelineDateJumpFeedback {

    fun showsFailure(decision: TimelineDateJumpDecision): Boolean =
        decision == TimelineDateJumpDecision.GiveUp

    fun toastAction(decision: TimelineDateJumpDecision): DateJumpToastAction =
        when (decision) {
            TimelineDateJumpDecision.KeepWaiting -> DateJumpToastAction.KeepProgress
            TimelineDateJumpDecision.GiveUp -> DateJumpToastAction.ShowFailure
            TimelineDateJumpDecision.SeekToSection,
            TimelineDateJumpDecision.FallbackToNearest,
            TimelineDateJumpDecision.Aborted,
            -> DateJumpToastAction.Dismiss
        }
}
