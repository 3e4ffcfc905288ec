package com.sysatra.feature.shared

/**
 * Constants for contributor-only presentation maintenance.
 */
object ContributorPresentationSyncPolicy {
    const val logTag = "ContributorPresentationSync"
    /**
     * Prefix that marks a group key as a burst group.
     */
    const val burstGroupKeyPrefix = "burst:"
    /** Smallest group size treated as a burst. */
    const val minBurstMemberCount = 2
}
