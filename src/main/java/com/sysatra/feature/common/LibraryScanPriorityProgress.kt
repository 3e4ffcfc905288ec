/*
 * Processed-over-total counts for priority scanning; neither value is clamped or checked.
 */
package com.sysatra.feature.common

data class LibraryScanPriorityProgress(
    val processed: Int,
    val total: Int
)
