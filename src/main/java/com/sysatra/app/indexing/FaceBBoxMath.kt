/*
 * Greedy non-maximum suppression for detected faces: consolidateOverlapping ranks faces by quality
 * score and keeps a face only when its box overlaps no already kept box at an
 * intersection-over-union of 0.45 or more, with intersectionOverUnion supplying that ratio for
 * RectF boxes.
 */
package com.sysatra.app.indexing

import android.graphics.RectF

/** NMS-style overlap merge */
object FaceBBoxMath {
    fun consolidateOverlapping(faces: List<DetectedFace>): List<DetectedFace> {
        if (faces.size < 2) return faces
        val kept = mutableListOf<DetectedFace>()
        // Sorting first means that, of two overlapping faces, the higher-quality one survives;
        // equal scores keep their input order.
        val sorted = faces.sortedByDescending { it.qualityScore }
        for (f in sorted) {
            val overlaps = kept.any { k ->
                intersectionOverUnion(f.boundingBox, k.boundingBox) >= 0.45f
            }
            if (!overlaps) kept.add(f)
        }
        return kept
    }

    fun intersectionOverUnion(a: RectF, b: RectF): Float {
        val left = maxOf(a.left, b.left)
        val top = maxOf(a.top, b.top)
        val right = minOf(a.right, b.right)
        val bottom = minOf(a.bottom, b.bottom)
        val iw = (right - left).coerceAtLeast(0f)
        val ih = (bottom - top).coerceAtLeast(0f)
        val inter = iw * ih
        // Disjoint or edge-touching boxes return 0 before any area is computed.
        if (inter <= 0f) return 0f
        val areaA = a.width() * a.height()
        val areaB = b.width() * b.height()
        val union = areaA + areaB - inter
        if (union <= 0f) return 0f
        return inter / union
    }
}
