package com.sysatra.app.indexing

import android.graphics.Rect
import android.graphics.RectF
import com.sysatra.feature.timeline.FaceIndexConfig
import kotlin.math.min
import kotlin.math.roundToInt

/** Coord-map + expanded-crop helpers for small-face hi-res re-embed. */
object FaceHiResReembed {
    /** Shorter side of the box in pixels, for threshold checks. */
    fun shorterSidePx(box: RectF): Float = min(box.width(), box.height())

    fun shouldReembed(box: RectF): Boolean =
        FaceIndexConfig.shouldHiResReembed(shorterSidePx(box))

    /** Map a box from probe bitmap space to hi-res decode space (proportional). */
    fun mapBoxToHighRes(
        boxOnBase: RectF,
        baseWidth: Int,
        baseHeight: Int,
        highResWidth: Int,
        highResHeight: Int
    ): RectF {
        // A zero base size is treated as 1. Example: base width 400 and hi-res width 1600 give sx
        // = 4, so left 50 maps to 200.
        val sx = highResWidth.toFloat() / baseWidth.coerceAtLeast(1)
        val sy = highResHeight.toFloat() / baseHeight.coerceAtLeast(1)
        return RectF(
            boxOnBase.left * sx,
            boxOnBase.top * sy,
            boxOnBase.right * sx,
            boxOnBase.bottom * sy
        )
    }

    /**
     * Expanded crop rect on the hi-res image (clamped to bounds).
     * [hintOnHighRes] must already be in hi-res pixel space.
     */
    fun expandedCropRect(
        hintOnHighRes: RectF,
        imageWidth: Int,
        imageHeight: Int,
        padding: Float = 0.4f
    ): Rect? {
        val px = hintOnHighRes.width() * padding
        val py = hintOnHighRes.height() * padding
        // Each side grows by padding times the box size. A 100x100 box at (200,200) becomes
        // (160,160)-(340,340) before clamping.
        val left = (hintOnHighRes.left - px).roundToInt().coerceIn(0, imageWidth - 1)
        val top = (hintOnHighRes.top - py).roundToInt().coerceIn(0, imageHeight - 1)
        // Left is at most imageWidth - 1, so this range is never empty and the crop is at least
        // one pixel wide.
        val right = (hintOnHighRes.right + px).roundToInt().coerceIn(left + 1, imageWidth)
        val bottom = (hintOnHighRes.bottom + py).roundToInt().coerceIn(top + 1, imageHeight)
        if (right - left <= 0 || bottom - top <= 0) return null
        return Rect(left, top, right, bottom)
    }
}
