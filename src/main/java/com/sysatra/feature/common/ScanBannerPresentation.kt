/*
 * Decides how the library scan banner is shown, using capability progress and scan priority state.
 */
package com.sysatra.feature.common

object ScanBannerPresentation {
    fun usesCapabilityCountsOnly(): Boolean = true

    /**
     * Single wins whenever a feature choice is pending, even if timeline rows exist.
     */
    fun kind(capability: LibraryCapabilityProgressSnapshot): ScanBannerKind =
        if (capability.requiresFeatureChoice || capability.timelineProgressRowsForDisplay.isEmpty()) {
            ScanBannerKind.Single
        } else {
            ScanBannerKind.Parallel
        }

    /**
     * Locks controls only while a priority scan is present and not paused, so null progress never
     * locks.
     */
    fun locksControls(priorityProgress: LibraryScanPriorityProgress?, isPaused: Boolean): Boolean =
        priorityProgress != null && !isPaused
}
