/*
 * On each emitted string set, reads the view model's derived snapshot store and copies only its
 * version into the UI state; the set's contents are ignored.
 */
package com.sysatra.feature.print

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class PrintSnapshotCollector(private val viewModel: PrintViewModel) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        val snapshot = viewModel.derivedSnapshotStore.snapshot()
        viewModel._uiState.update { state ->
            state.copy(
                derivedSnapshotVersion = snapshot.version,
            )
        }
    }
}
