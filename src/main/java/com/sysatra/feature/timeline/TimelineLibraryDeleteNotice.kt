/*
 * Closed set of notices for failed or unsupported library deletions; none of them carries data.
 */
package com.sysatra.feature.timeline

sealed class TimelineLibraryDeleteNotice {
    data object ScreenshotFailed : TimelineLibraryDeleteNotice()

    data object DuplicateFailed : TimelineLibraryDeleteNotice()

    data object SelectionFailed : TimelineLibraryDeleteNotice()

    data object Unsupported : TimelineLibraryDeleteNotice()
}
