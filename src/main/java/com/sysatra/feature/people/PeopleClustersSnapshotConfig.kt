package com.sysatra.feature.people

/** Debounce delays for publishing cluster snapshots, during a scan and while idle. */
object PeopleClustersSnapshotConfig {
    /**
     * The scan delay is the longer one, so snapshots publish less often while a scan runs.
     */
    const val SCAN_DEBOUNCE_MS: Long = 400
    const val IDLE_DEBOUNCE_MS: Long = 300
}
