/*
 * Mirrors each emitted Int into the view model's pendingOriginalRequestCount, overwriting it
 * rather than adding to it.
 */
package com.sysatra.feature.profile

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProfileIntCollector(
    private val viewModel: ProfileViewModel,
) : FlowCollector<Int> {
    /**
     * A value of zero is stored as is, with no clamping or validation.
     */
    override suspend fun emit(value: Int) = viewModel._uiState.update { it.copy(pendingOriginalRequestCount = value) }
}
