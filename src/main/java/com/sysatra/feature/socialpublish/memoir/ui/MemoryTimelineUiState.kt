/*
 * Holds one immutable snapshot of the memory timeline screen: the loaded timeline with its axis
 * rows, years, city stops and thumbnails, per-row skip, preference and exclusion maps, and
 * transient overlays such as peek, lightbox, toast and export.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.feature.socialpublish.memoir.domain.FootprintCityStop
import com.sysatra.feature.socialpublish.memoir.domain.MemoryCityCluster
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimeline
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow

/**
 * Every field has a default, so MemoryTimelineUiState() is a valid empty state with nothing loaded
 * or shown.
 */
data class MemoryTimelineUiState(
    val timeline: MemoryTimeline? = null,
    val rows: List<MemoryTimelineAxisRow> = emptyList(),
    val years: List<Int> = emptyList(),
    val stops: List<FootprintCityStop> = emptyList(),
    val thumbs: Map<String, MemoirThumbProjection> = emptyMap(),
    val skippedRowIds: Set<String> = emptySet(),
    val preferredByRowId: Map<String, List<String>> = emptyMap(),
    val excludedByRowId: Map<String, Set<String>> = emptyMap(),
    val overrides: Map<String, List<String>> = emptyMap(),
    val editingCluster: MemoryCityCluster? = null,
    val peek: MemoirPeekState? = null,
    val lightbox: MemoirLightboxState? = null,
    val toast: String? = null,
    val showExport: Boolean = false,
)
