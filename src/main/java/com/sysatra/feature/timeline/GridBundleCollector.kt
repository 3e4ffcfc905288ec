/*
 * Wraps a bundle collector so that each GridBuildContext goes through the model's buildGridBundle,
 * and only non-null bundles are emitted downstream.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

private class GridBundleCollector(
  private val downstream: FlowCollector<TimelineViewModel.GridBuildBundle>,
  private val model: TimelineViewModel,
) : FlowCollector<TimelineViewModel.GridBuildContext> {

  override suspend fun emit(value: TimelineViewModel.GridBuildContext) {
    model.buildGridBundle(value)?.let { downstream.emit(it) }
  }
}
