/*
 * Adapts exitSelectionMode to a Unit flow: each emission passes the shared selection-mode flag and
 * selection-order states to it.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class SelectionExitCollector<T>(
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedOrder: MutableState<List<Long>>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        exitSelectionMode(isSelectionMode, selectedOrder)
    }
}
