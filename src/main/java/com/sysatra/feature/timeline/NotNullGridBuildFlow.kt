/*
 * Exposes a nullable grid-bundle flow as a non-null Flow; collecting it collects the source
 * through GridBuildNotNullCollector with the view model.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotNullGridBuildFlow(
  private val source: Flow<TimelineViewModel.GridBuildBundle?>,
  private val model: TimelineViewModel,
) : Flow<TimelineViewModel.GridBuildBundle> {
  override suspend fun collect(collector: FlowCollector<TimelineViewModel.GridBuildBundle>) {
    source.collect(GridBuildNotNullCollector(collector, model))
  }
}
