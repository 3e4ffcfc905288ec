/*
 * Turns a scan-progress flow into a flow of its showBanner flags by wrapping each collector in
 * ShowBannerCollector. Every upstream value yields one Boolean, repeats included.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.common.LibraryScanProgress

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ShowBannerFlow(
  private val upstream: Flow<LibraryScanProgress>,
) : Flow<Boolean> {

  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(ShowBannerCollector(collector))
  }
}
