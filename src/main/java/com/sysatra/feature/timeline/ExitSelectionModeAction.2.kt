package com.sysatra.feature.timeline

import androidx.compose.runtime.MutableState

/**
 * Callable that passes both selection states to exitSelectionMode each time it runs.
 */
class ExitSelectionModeAction(
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedOrder: MutableState<List<Long>>,
) : () -> Unit {
    override fun invoke() {
        exitSelectionMode(isSelectionMode = isSelectionMode, selectedOrder = selectedOrder)
    }
}
