/*
 * Writes each emitted Boolean into the view model's isOnline field, replacing the previous value.
 */
package com.sysatra.feature.profile

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProfileBooleanCollector(
    private val viewModel: ProfileViewModel,
) : FlowCollector<Boolean> {
    /**
     * MutableStateFlow.update applies the copy atomically, so concurrent writers to other fields
     * are not lost.
     */
    override suspend fun emit(value: Boolean) = viewModel._uiState.update { it.copy(isOnline = value) }
}
