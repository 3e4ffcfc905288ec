/*
 * Snapshot of the hidden-photos screen: photo list state, selection mode, selected photo ids and
 * one optional pending toast.
 */
package com.sysatra.feature.profile

import com.sysatra.feature.timeline.HiddenPhotosUiState

data class HiddenPhotosScreenState(
    val photos: HiddenPhotosUiState = HiddenPhotosUiState(),
    val isSelectionMode: Boolean = false,
    val selectedIds: Set<Long> = emptySet(),
    val toast: HiddenPhotosToast? = null,
)
