/*
 * Tracks a drag-to-reorder gesture over photo thumbnails in Compose state, so anything reading it
 * recomposes. Thumbnails report their window bounds through updateBounds. Each pointer move goes
 * through updateDropTarget, which hit-tests the point against those bounds and picks the drop
 * target. clearDrag resets the gesture fields but keeps cellBounds and orderedRefs.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** 维护拖拽时各缩略图在窗口坐标下的 bounds，并据 [dragWindowPoint] 决定插入位 */
class DraftPhotoReorderState {
    var draggingRef by mutableStateOf<String?>(null)
    var dropTargetRef by mutableStateOf<String?>(null)
    var dragWindowPoint by mutableStateOf<Offset?>(null)
    private val cellBounds = mutableStateMapOf<String, Rect>()
    var orderedRefs: List<String> by mutableStateOf(emptyList())
    var dragSourceBounds by mutableStateOf<Rect?>(null)

    companion object {
        const val ADD_TILE_REF = "_addPhotoTile"
    }

    fun updateBounds(ref: String, bounds: Rect) {
        cellBounds[ref] = bounds
    }

    fun updateDropTarget(windowPoint: Offset) {
        dragWindowPoint = windowPoint
        val dragging = draggingRef ?: run {
            dropTargetRef = null
            return
        }
        if (orderedRefs.isEmpty()) {
            dropTargetRef = null
            return
        }
        val sourceIdx = orderedRefs.indexOf(dragging)
        // Only refs in orderedRefs that have recorded bounds can be hit, and the dragged ref is
        // excluded. Because cell bounds can overlap, several refs may match.
        val refsHit = orderedRefs.filter { ref ->
            ref != dragging && cellBounds[ref]?.contains(windowPoint) == true
        }
        dropTargetRef =
            when {
                refsHit.isEmpty() -> null
                refsHit.size == 1 -> refsHit.first()
                // If the dragged ref is not in orderedRefs, the first hit in list order wins.
                sourceIdx < 0 -> refsHit.first()
                else -> {
                    val sb = dragSourceBounds
                    // With several hits, a point left of the source cell's center picks the hit
                    // earliest in orderedRefs, and any other point picks the latest. For example,
                    // with hits at indices 2 and 3 and the point left of center, the target is
                    // index 2. Missing source bounds also picks the latest.
                    if (sb != null && windowPoint.x < sb.center.x) {
                        refsHit.minByOrNull { orderedRefs.indexOf(it) }
                    } else {
                        refsHit.maxByOrNull { orderedRefs.indexOf(it) }
                    }
                }
            }
    }

    fun clearDrag() {
        draggingRef = null
        dropTargetRef = null
        dragWindowPoint = null
        dragSourceBounds = null
    }
}
