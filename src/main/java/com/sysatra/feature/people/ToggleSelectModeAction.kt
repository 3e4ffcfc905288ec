package com.sysatra.feature.people

import androidx.compose.runtime.MutableState

/**
 * Toggle select mode on/off; leaving it clears the selection.
 */
internal fun toggleSelectMode(
    isSelectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
) {
    isSelectMode.value = !isSelectMode.value
    // Entering keeps any existing selection. Only leaving clears it.
    if (!isSelectMode.value) selectedIds.value = emptySet()
}
