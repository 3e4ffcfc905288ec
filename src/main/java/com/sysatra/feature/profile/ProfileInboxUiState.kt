/*
 * Holds the inbox screen state: pending, history and sent request lists, the ids that can be
 * saved, an optional toast resource with one argument, and loading flags.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.OriginalRequestDto

data class ProfileInboxUiState(
    val pending: List<OriginalRequestDto> = emptyList(),
    val history: List<OriginalRequestDto> = emptyList(),
    val sent: List<OriginalRequestDto> = emptyList(),
    val saveableRequestIds: Set<String> = emptySet(),
    val toastMessageRes: Int? = null,
    val toastMessageArg: Int? = null,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
)
