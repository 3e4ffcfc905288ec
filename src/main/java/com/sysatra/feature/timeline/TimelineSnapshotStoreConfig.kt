/*
 * Sets a 50 ms idle debounce and a budget of 300 merges per frame.
 */
package com.sysatra.feature.timeline

/** merge 提交调度参数。 */
internal object TimelineSnapshotStoreConfig {
    const val IDLE_MERGE_DEBOUNCE_MS = 50L
    const val MERGE_BUDGET_PER_FRAME = 300
}
