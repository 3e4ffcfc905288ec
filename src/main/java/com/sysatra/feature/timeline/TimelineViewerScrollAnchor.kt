/*
 * Holds a scroll position as an item index and an offset.
 */
package com.sysatra.feature.timeline

internal data class TimelineViewerScrollAnchor(
  val index: Int,
  val offset: Int,
)
