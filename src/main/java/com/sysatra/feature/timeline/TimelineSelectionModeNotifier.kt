/*
 * Keys a LaunchedEffect on isSelectionMode, so the callback fires on first composition and again
 * only when that flag changes value.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

/** 选择模式变化时通知外层。 */
@Composable
internal fun TimelineSelectionModeNotifier(
    selection: State<TimelineSelectionState>,
    onSelectionModeChanged: (Boolean) -> Unit,
) {
    LaunchedEffect(selection.value.isSelectionMode) {
        onSelectionModeChanged(selection.value.isSelectionMode)
    }
}
