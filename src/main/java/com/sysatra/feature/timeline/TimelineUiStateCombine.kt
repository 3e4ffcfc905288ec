/*
 * Picks the UI state to show, preferring revision, then browseGrid, then retained, and stamps the
 * library chip counts onto it.
 */
package com.sysatra.feature.timeline

internal fun combineUiState(
  retained: TimelineUiState,
  revision: TimelineUiState?,
  browseGrid: TimelineUiState?,
  counts: TimelineLibraryChipCounts,
  organizeSuggestVerifySession: Boolean,
): TimelineUiState {
  val base = revision ?: browseGrid ?: retained
  return base.withLibraryChipCounts(
    counts,
    organizeSuggestVerifySession,
  )
}
