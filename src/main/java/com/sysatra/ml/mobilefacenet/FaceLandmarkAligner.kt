package com.sysatra.ml.mobilefacenet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF

/**
 * Warps a face onto the 112×112 five-point template that the S-Face encoder expects, with the
 * least-squares similarity transform (rotation, uniform scale, translation) from the landmarks.
 */
object FaceLandmarkAligner {
    const val OUTPUT_SIZE = 112

    /**
     * Template positions in the order the caller passes the landmarks: the subject's left eye,
     * right eye, nose base, left mouth corner, right mouth corner. The subject's left side is on
     * the image's right, so the left eye sits at x ≈ 73.5.
     */
    private val TEMPLATE = floatArrayOf(
        73.5318f, 51.5014f,
        38.2946f, 51.6963f,
        56.0252f, 71.7366f,
        70.7299f, 92.2041f,
        41.5493f, 92.3655f,
    )

    /** Null when there are not exactly five points or they all coincide. */
    fun alignedCrop(bitmap: Bitmap, points: List<PointF>): Bitmap? {
        val matrix = similarityTransform(points) ?: return null
        val out = Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /**
     * Maps source points onto [TEMPLATE]: with centered source s and target t, a = Σ(s·t)/Σ|s|²
     * and b = Σ(s×t)/Σ|s|² give the matrix [a -b; b a], and the translation moves the source mean
     * onto the target mean.
     */
    internal fun similarityTransform(points: List<PointF>): Matrix? {
        if (points.size != TEMPLATE.size / 2) return null
        val n = points.size
        var sx = 0f
        var sy = 0f
        var tx = 0f
        var ty = 0f
        for (i in 0 until n) {
            sx += points[i].x
            sy += points[i].y
            tx += TEMPLATE[2 * i]
            ty += TEMPLATE[2 * i + 1]
        }
        sx /= n
        sy /= n
        tx /= n
        ty /= n
        var norm = 0f
        var dot = 0f
        var cross = 0f
        for (i in 0 until n) {
            val px = points[i].x - sx
            val py = points[i].y - sy
            val qx = TEMPLATE[2 * i] - tx
            val qy = TEMPLATE[2 * i + 1] - ty
            norm += px * px + py * py
            dot += px * qx + py * qy
            cross += px * qy - py * qx
        }
        if (norm <= 1e-6f) return null
        val a = dot / norm
        val b = cross / norm
        return Matrix().apply {
            setValues(
                floatArrayOf(
                    a, -b, tx - (a * sx - b * sy),
                    b, a, ty - (b * sx + a * sy),
                    0f, 0f, 1f,
                ),
            )
        }
    }
}
