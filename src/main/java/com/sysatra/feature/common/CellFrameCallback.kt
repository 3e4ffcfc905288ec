/*
 * Records each cell's latest bounds in a shared snapshot map keyed by id, and removes the entry
 * when null bounds arrive.
 */
package com.sysatra.feature.common

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

internal class CellFrameCallback(
    private val cellFrames: SnapshotStateMap<Long, Rect>,
) : (Long, Rect?) -> Unit {
    override fun invoke(
        id: Long,
        rect: Rect?,
    ) {
        if (rect != null) {
            cellFrames[id] = rect
        } else {
            cellFrames.remove(id)
        }
    }
}
