/*
 * Two possible results of a timeline refresh: load the cached timeline or rebuild it.
 */
package com.sysatra.feature.socialpublish.memoir.domain

enum class MemoryTimelineRefreshAction {
    LoadCached,
    Rebuild,
}
