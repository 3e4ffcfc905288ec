package com.sysatra.feature.common

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max

/** Pure math for lasso + rubber-band selection (no Compose runtime). */
object PhotoGridDragSelection {

    enum class DragSelectIntent { Selecting, Deselecting }

    data class Session(
        val selects: Boolean,
        val processedIds: MutableSet<Long> = mutableSetOf(),
    )

    /** First tap + hold: rubber-band rect from [start] to finger (can shrink/shift). */
    data class StickyRectSession(
        val start: Offset,
        val selects: Boolean,
        val processedIds: MutableSet<Long> = mutableSetOf(),
    )

    data class RubberBandSession(
        val start: Offset,
        val baseline: Set<Long>,
        val intent: DragSelectIntent,
        /** Cell geometry cache; grows as live frames are reported during the drag. */
        val sessionFrames: MutableMap<Long, Rect>,
    )

    fun cellIdsAt(point: Offset, frames: Map<Long, Rect>): List<Long> =
        frames.mapNotNull { (id, rect) ->
            id.takeIf { rect.contains(point) }
        }

    /** Points sampled along a segment so drag selection does not skip cells on fast moves. */
    fun sampledPoints(
        from: Offset,
        to: Offset,
        step: Float = 14f,
    ): List<Offset> {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // A zero-length move yields only the end point.
        if (dist <= 0f) return listOf(to)
        // For a distance of 30 with step 14, steps is 3, giving four points at t = 0, 1/3, 2/3 and
        // 1, so both ends are included.
        val steps = max(1, ceil(dist / step).toInt())
        return (0..steps).map { i ->
            val t = i / steps.toFloat()
            Offset(from.x + dx * t, from.y + dy * t)
        }
    }

    fun cellIdsAlongPath(
        from: Offset,
        to: Offset,
        frames: Map<Long, Rect>,
    ): List<Long> {
        // Keeps first-hit order along the path and drops cells hit by several samples.
        val seen = LinkedHashSet<Long>()
        val out = mutableListOf<Long>()
        for (point in sampledPoints(from, to)) {
            for (id in cellIdsAt(point, frames)) {
                if (seen.add(id)) out.add(id)
            }
        }
        return out
    }

    fun boundingRect(from: Offset, to: Offset): Rect = Rect(
        left = minOf(from.x, to.x),
        top = minOf(from.y, to.y),
        right = maxOf(from.x, to.x),
        bottom = maxOf(from.y, to.y),
    )

    fun cellIdsInRect(rect: Rect, frames: Map<Long, Rect>): List<Long> =
        frames.mapNotNull { (id, cell) ->
            id.takeIf { rect.overlaps(cell) }
        }

    /**
     * Cells to paint while rubber-band selecting. Area selection = any overlap with the rect.
     * A rect of at most one pixel in each direction is also treated as a point check, so a
     * press without movement still selects the cell under the finger.
     */
    fun cellIdsSelecting(from: Offset, to: Offset, frames: Map<Long, Rect>): List<Long> {
        val rect = boundingRect(from, to)
        val seen = LinkedHashSet<Long>()
        val out = mutableListOf<Long>()
        for (id in cellIdsInRect(rect, frames)) {
            if (seen.add(id)) out.add(id)
        }
        if (rect.width <= 1f && rect.height <= 1f) {
            for (id in cellIdsAt(to, frames)) {
                if (seen.add(id)) out.add(id)
            }
        }
        return out
    }

    /** Lasso: begin on the first cell under the pointer; paint cells crossed until release. */
    fun beginSession(
        point: Offset,
        frames: Map<Long, Rect>,
        selectedIds: Set<Long>,
    ): Session? {
        // A press that is not on a cell starts no session.
        val startId = cellIdsAt(point, frames).firstOrNull() ?: return null
        return Session(selects = startId !in selectedIds)
    }

    /** @param lastPoint when non-null, fills along the segment from this previous point to [point]. */
    fun applyDragAt(
        session: Session,
        point: Offset,
        lastPoint: Offset?,
        frames: Map<Long, Rect>,
    ): List<Pair<Long, Boolean>> {
        val ids = when {
            lastPoint != null -> cellIdsAlongPath(lastPoint, point, frames)
            else -> cellIdsAt(point, frames)
        }
        // Each cell is reported at most once per session, so sweeping back over a cell does not
        // toggle it again.
        return ids.mapNotNull { id ->
            if (session.processedIds.add(id)) id to session.selects else null
        }
    }

    fun beginStickyRectSession(
        point: Offset,
        frames: Map<Long, Rect>,
        selectedIds: Set<Long>,
    ): StickyRectSession? {
        val startId = cellIdsAt(point, frames).firstOrNull() ?: return null
        return StickyRectSession(
            start = point,
            selects = startId !in selectedIds,
        )
    }

    fun applyStickyRectAt(
        session: StickyRectSession,
        point: Offset,
        frames: Map<Long, Rect>,
    ): List<Pair<Long, Boolean>> =
        cellIdsSelecting(session.start, point, frames).mapNotNull { id ->
            if (session.processedIds.add(id)) id to session.selects else null
        }

    fun beginRubberBandSession(
        point: Offset,
        frames: Map<Long, Rect>,
        selectedIds: Set<Long>,
    ): RubberBandSession {
        val startId = cellIdsAt(point, frames).firstOrNull()
        val intent = when {
            // A rubber band always starts, even off any cell, and then adds.
            startId == null -> DragSelectIntent.Selecting
            startId in selectedIds -> DragSelectIntent.Deselecting
            else -> DragSelectIntent.Selecting
        }
        return RubberBandSession(
            start = point,
            baseline = selectedIds.toSet(),
            intent = intent,
            sessionFrames = frames.toMutableMap(),
        )
    }

    fun applyRubberBandAt(
        session: RubberBandSession,
        current: Offset,
        liveFrames: Map<Long, Rect>,
    ): Set<Long> {
        // Live frames overwrite cached ones, but cells that have scrolled out of view keep their
        // last known rect, so they stay inside the band.
        for ((id, rect) in liveFrames) {
            session.sessionFrames[id] = rect
        }
        val inRect = cellIdsSelecting(session.start, current, session.sessionFrames).toSet()
        return when (session.intent) {
            // The result is rebuilt from the baseline every frame, so shrinking the band puts back
            // the state cells had at the press. The full set is returned, not changes.
            DragSelectIntent.Selecting -> session.baseline + inRect
            DragSelectIntent.Deselecting -> session.baseline - inRect
        }
    }
}
