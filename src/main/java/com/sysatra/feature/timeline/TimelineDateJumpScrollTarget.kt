/*
 * Pairs a lazy list index to scroll to with a generation counter.
 */
package com.sysatra.feature.timeline

data class TimelineDateJumpScrollTarget(
    val generation: Long,
    val lazyIndex: Int,
)
