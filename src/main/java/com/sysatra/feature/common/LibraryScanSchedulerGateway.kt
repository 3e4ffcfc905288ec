package com.sysatra.feature.common

/**
 * The default enhancement-priority and content-pause methods call scheduleIndexIfNeeded and
 * softPauseOrganizing, so overriding those also changes both defaults.
 */
interface LibraryScanSchedulerGateway {
    fun startTurboScan()
    fun stopTurboScan()
    fun demoteTurboToBackground()
    fun hardStopOrganizing()
    /** Stop indexing while preserving classification checkpoints. */
    fun softPauseOrganizing()
    fun scheduleIndexIfNeeded()
    fun applyUserScanMode(mode: LibraryScanUserMode)
    /**
     * Re-coordinate organizing after the user changes the on-device-enhancement
     * priority. Default: schedules indexing if needed.
     */
    fun noteEnhancementPriorityChanged() { scheduleIndexIfNeeded() }
    /** Pause content organizing. Default: a soft pause of organizing. */
    fun pauseContentOrganizing() { softPauseOrganizing() }
    fun refreshModelDownloads()
}
