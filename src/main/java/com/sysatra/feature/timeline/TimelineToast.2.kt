package com.sysatra.feature.timeline

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The when is used as an expression, so it must cover every TimelineToast case. A new case will
 * not compile until it gets a branch here. Object cases match by equality and need no is check.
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

@Composable
fun timelineSearchToastText(toast: TimelineSearchToast): String = when (toast) {
    TimelineSearchToast.LocationDenied -> stringResource(R.string.timeline_search_location_denied)
    TimelineSearchToast.LocationTimeout -> stringResource(R.string.timeline_search_location_timeout)
    is TimelineSearchToast.Res -> formatTimelineRes(toast.id, toast.args)
    is TimelineSearchToast.External -> toast.message
}

/**
 * With no args the string is read without a formatting pass. A literal percent sign is then not
 * taken as a format specifier.
 */
@Composable
private fun formatTimelineRes(id: Int, args: List<Any>): String = if (args.isEmpty()) {
    stringResource(id)
} else {
    stringResource(id, *args.toTypedArray())
}

@Composable
fun timelineLibraryDeleteNoticeText(notice: TimelineLibraryDeleteNotice): String = when (notice) {
    TimelineLibraryDeleteNotice.Unsupported -> stringResource(DuplicateCleanCopy.unsupportedRes())
    TimelineLibraryDeleteNotice.DuplicateFailed -> stringResource(DuplicateCleanCopy.failedBodyRes())
    TimelineLibraryDeleteNotice.ScreenshotFailed -> stringResource(ScreenshotCleanCopy.failedBodyRes())
    TimelineLibraryDeleteNotice.SelectionFailed -> stringResource(R.string.timeline_delete_failed)
}
