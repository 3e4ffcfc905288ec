/*
 * Forwards only the showBanner flag of each scan-progress value to a Boolean collector.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.common.LibraryScanProgress

import kotlinx.coroutines.flow.FlowCollector

internal class ShowBannerCollector(
  private val downstream: FlowCollector<Boolean>,
) : FlowCollector<LibraryScanProgress> {

  override suspend fun emit(value: LibraryScanProgress) {
    downstream.emit(value.showBanner)
  }
}
