package com.sysatra.feature.people

import androidx.compose.runtime.MutableState

/**
 * Exit select mode + clear pending selection.
 */
internal fun exitSelectMode(
    isSelectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
) {
    // Mode and selection reset together, so no stale IDs reach the next select session.
    isSelectMode.value = false
    selectedIds.value = emptySet()
}
