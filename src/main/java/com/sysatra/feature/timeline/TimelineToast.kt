/*
 * Defines the one-shot messages the timeline can show as toasts, and turns them, along with search
 * toasts and library delete notices, into display text. Each variant carries a resource id with
 * format arguments, a ready-made string, or domain data that a copy helper maps to a string
 * resource. The text functions are composable because they resolve strings through stringResource.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.PrintQueueAddOutcome
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

sealed class TimelineToast {
    /**
     * The args are spread as format arguments, so their number and types must match the
     * placeholders in the string that id points to.
     */
    data class Res(val id: Int, val args: List<Any> = emptyList()) : TimelineToast()

    data class External(val message: String) : TimelineToast()

    /**
     * Text is built the same way as for Res, and undoable is not read when producing the text.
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

/**
 * External messages come back as they are, with no lookup, while the clean counts fill the done
 * string's format argument.
 */
@Composable
fun timelineToastText(toast: TimelineToast): String = when (toast) {
    is TimelineToast.DuplicateCleanDone -> stringResource(DuplicateCleanCopy.doneRes(), toast.count)
    is TimelineToast.ScreenshotCleanDone -> stringResource(ScreenshotCleanCopy.doneRes(), toast.count)
    TimelineToast.RecommendUnavailable -> stringResource(R.string.timeline_toast_recommend_unavailable)
    is TimelineToast.ReclassifyDone -> stringResource(
        TimelineReclassifyCopy.doneRes(),
        stringResource(TimelineLibraryChipCopy.titleRes(toast.chip)),
    )
    is TimelineToast.FavoriteDone -> stringResource(TimelineFavoriteCopy.doneRes(toast.isFavorite))
    TimelineToast.DateJumpFailed -> stringResource(TimelineDateJumpCopy.failedRes())
    is TimelineToast.PrintQueue -> stringResource(PrintQueueToastMessages.viewerMessageRes(toast.outcome))
    is TimelineToast.NotDuplicateRemoved -> stringResource(R.string.timeline_not_duplicate_toast)
    is TimelineToast.Res -> formatTimelineRes(toast.id, toast.args)
    is TimelineToast.SetPlace -> formatTimelineRes(toast.id, toast.args)
    is TimelineToast.External -> toast.message
}

/**
 * The two location failures map to fixed strings; Res and External are handled as in timeline
 * toasts.
 */
@Composable
fun timelineSearchToastText(toast: TimelineSearchToast): String = when (toast) {
    TimelineSearchToast.LocationDenied -> stringResource(R.string.timeline_search_location_denied)
    TimelineSearchToast.LocationTimeout -> stringResource(R.string.timeline_search_location_timeout)
    is TimelineSearchToast.Res -> formatTimelineRes(toast.id, toast.args)
    is TimelineSearchToast.External -> toast.message
}

/**
 * With empty args the plain overload is used. Otherwise the list becomes a vararg array, so
 * listOf(3, "x") formats as stringResource(id, 3, "x").
 */
@Composable
private fun formatTimelineRes(id: Int, args: List<Any>): String = if (args.isEmpty()) {
    stringResource(id)
} else {
    stringResource(id, *args.toTypedArray())
}

/**
 * SelectionFailed is the only notice here that names a string resource directly rather than going
 * through a copy helper.
 */
@Composable
fun timelineLibraryDeleteNoticeText(notice: TimelineLibraryDeleteNotice): String = when (notice) {
    TimelineLibraryDeleteNotice.Unsupported -> stringResource(DuplicateCleanCopy.unsupportedRes())
    TimelineLibraryDeleteNotice.DuplicateFailed -> stringResource(DuplicateCleanCopy.failedBodyRes())
    TimelineLibraryDeleteNotice.ScreenshotFailed -> stringResource(ScreenshotCleanCopy.failedBodyRes())
    TimelineLibraryDeleteNotice.SelectionFailed -> stringResource(R.string.timeline_delete_failed)
}
