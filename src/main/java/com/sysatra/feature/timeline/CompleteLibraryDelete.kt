package com.sysatra.feature.timeline

/** Applies the delete locally; onDone always runs, whether or not that succeeded. */
internal suspend fun TimelineViewModel.completeLibraryDelete(
    mediaIds: List<Long>,
    onDone: () -> Unit,
) {
    // Errors are swallowed here, so onDone below still runs afterwards.
    runCatching { applyLibraryDeleteLocally(mediaIds) }
    onDone()
}
