/*
 * Refreshes the memoir hub view model on each place coverage snapshot emission, ignoring the
 * snapshot's contents.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.feature.common.PlaceCoverageSnapshot

import kotlinx.coroutines.flow.FlowCollector

class PlaceCoverageCollector(private val model: MemoirHubViewModel) : FlowCollector<PlaceCoverageSnapshot> {
    override suspend fun emit(value: PlaceCoverageSnapshot) = model.refresh()
}
