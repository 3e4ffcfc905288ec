/*
 * Decides which empty-state reason to show, if any, from scan, boot and access flags.
 */
package com.sysatra.feature.timeline

/** Resolves the empty-state reason once boot has settled and no media is accessible. */
internal object TimelineLibraryEmptyPolicy {
    fun resolve(
        isScanRunning: Boolean,
        accessibleMediaCount: Int,
        isLimitedSelectionOnly: Boolean,
        hasFullReadAccess: Boolean,
        bootHeadSettled: Boolean,
        libraryCountsReady: Boolean,
        libraryHasContent: Boolean,
    ): TimelineLibraryEmptyReason? {
        // No reason is produced while a scan runs or before boot and library counts settle.
        if (isScanRunning || !bootHeadSettled || !libraryCountsReady) return null
        if (libraryHasContent || accessibleMediaCount > 0) return null

        // Limited selection wins over full access: when both flags are true the result is
        // NeedsPhotoSelection, and when neither is true it is NeedsPermission.
        return when {
            isLimitedSelectionOnly -> TimelineLibraryEmptyReason.NeedsPhotoSelection
            hasFullReadAccess -> TimelineLibraryEmptyReason.NoPhotosInLibrary
            else -> TimelineLibraryEmptyReason.NeedsPermission
        }
    }
}
