/*
 * Enumerates the outcomes of back or clear on a search level.
 */
package com.sysatra.feature.timeline

enum class TimelineSearchLevelAction {
    Stay,
    PopToEntry,
    LeaveSearch,
}
