/*
 * Estimates how document-like a picture is and finds rectangular frames in it, all in coordinates
 * scaled to 0..1. A text mask comes from OCR block rectangles, a paper mask from bright, near-grey
 * pixels on a 64 by 64 downscale, and combinedDocumentMask merges the two. Frame detection pools
 * OCR blocks with fixed inset candidates whose border ring contrasts with their interior on a 96
 * by 96 grid, then keeps mid-sized, not-too-elongated ones.
 */
package com.sysatra.feature.timeline.classifier

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object DocumentSignalEstimator {

    fun estimateMaskFromTextBlocks(
        blockRects: List<RectF>,
        centerBlockRects: List<RectF>,
    ): MaskCoverage {
        // Each coverage is the area of the box spanning all given rectangles, not their summed
        // area, so two small blocks in opposite corners give nearly full coverage.
        val full = unionArea(blockRects)
        val center = unionArea(centerBlockRects)
        return MaskCoverage(full = full, center = center)
    }

    fun estimatePaperMask(bitmap: Bitmap): MaskCoverage {
        val full = brightRatio(bitmap, 0f, 0f, 1f, 1f)
        // The center value covers only the middle 80 percent on each axis, which on the 64 grid is
        // rows and columns 6 through 56.
        val center = brightRatio(bitmap, 0.1f, 0.1f, 0.9f, 0.9f)
        return MaskCoverage(full = full, center = center)
    }

    /**
     * @param textCoverage 文字覆盖面积（OCR block 并集 / 中心区域）
     * @param textRegionCount OCR block 数量
     */
    fun combinedDocumentMask(
        textMask: MaskCoverage,
        paperMask: MaskCoverage,
        textCoverage: Double,
        textRegionCount: Int = 0,
    ): MaskCoverage {
        // Without any text the paper terms drop to zero, so a bright picture with no text scores
        // from the text mask alone.
        val hasText = textCoverage > 0 || textRegionCount >= 1
        val textWeight = if (textCoverage >= 0.05) 1.0 else 0.65
        val paperFull = if (hasText) paperMask.full * 0.85 else 0.0
        val paperCenter = if (hasText) paperMask.center * 0.9 else 0.0
        // Example: text full 0.3 with coverage 0.03 weighs 0.65 to give 0.195, while paper full
        // 0.4 becomes 0.34, so full is 0.34.
        return MaskCoverage(
            full = max(textMask.full * textWeight, paperFull),
            center = max(textMask.center * textWeight, paperCenter),
        )
    }

    data class MaskCoverage(
        val full: Double,
        val center: Double,
    )

    fun detectRectangleFrames(
        bitmap: Bitmap,
        textBlockRects: List<RectF>,
    ): List<RectF> {
        val observations =
            textBlockRects + detectInsetFramesFromLuminance(bitmap)
        return prominentPhotoFrames(observations.distinctBy { rectKey(it) })
    }

    /** 按边框与内部的亮度对比检测候选矩形框。 */
    private fun detectInsetFramesFromLuminance(bitmap: Bitmap): List<RectF> {
        val size = 96
        // Squashing to a square grid matches the 0..1 coordinates of the candidates; the scaled
        // copy is recycled only when it is a new bitmap.
        val scaled = Bitmap.createScaledBitmap(bitmap, size, size, false)
        val pixels = IntArray(size * size)
        scaled.getPixels(pixels, 0, size, 0, 0, size, size)
        if (scaled !== bitmap) scaled.recycle()

        val luminance = DoubleArray(size * size)
        for (i in pixels.indices) {
            luminance[i] = luminanceAt(pixels[i])
        }

        // Fixed candidates: three centred insets, two horizontal bands and two vertical halves.
        val candidates =
            listOf(
                RectF(0.06f, 0.06f, 0.94f, 0.94f),
                RectF(0.10f, 0.10f, 0.90f, 0.90f),
                RectF(0.14f, 0.14f, 0.86f, 0.86f),
                RectF(0.08f, 0.22f, 0.92f, 0.48f),
                RectF(0.08f, 0.52f, 0.92f, 0.78f),
                RectF(0.12f, 0.08f, 0.48f, 0.92f),
                RectF(0.52f, 0.08f, 0.88f, 0.92f),
            )
        // A candidate is kept when its border ring and interior differ in mean luminance by at
        // least 0.08.
        return candidates.filter { contrastScore(luminance, size, it) >= 0.08 }
    }

    private fun contrastScore(
        luminance: DoubleArray,
        size: Int,
        rect: RectF,
    ): Double {
        val left = (rect.left * size).toInt().coerceIn(0, size - 2)
        val top = (rect.top * size).toInt().coerceIn(0, size - 2)
        // Clamping keeps at least two columns and rows even for degenerate rectangles; for example
        // 0.06..0.94 maps to columns 5 through 89.
        val right = (rect.right * size).toInt().coerceIn(left + 2, size)
        val bottom = (rect.bottom * size).toInt().coerceIn(top + 2, size)
        var interiorSum = 0.0
        var borderSum = 0.0
        var interiorCount = 0
        var borderCount = 0
        for (y in top until bottom) {
            for (x in left until right) {
                // The border is a ring two pixels thick along each edge; everything inside it is
                // the interior.
                val isBorder =
                    x <= left + 1 || x >= right - 2 || y <= top + 1 || y >= bottom - 2
                val v = luminance[y * size + x]
                if (isBorder) {
                    borderSum += v
                    borderCount++
                } else {
                    interiorSum += v
                    interiorCount++
                }
            }
        }
        // A rectangle four pixels wide or high, or less, has no interior and scores zero.
        if (borderCount == 0 || interiorCount == 0) return 0.0
        return abs(borderSum / borderCount - interiorSum / interiorCount)
    }

    private fun prominentPhotoFrames(observations: List<RectF>): List<RectF> =
        observations.filter { rect ->
            val area = rect.width() * rect.height()
            // Keeps frames covering 6 to 78 percent of the picture whose long side is at most 2.5
            // times the short; 0.36 by 0.84 has area 0.30 and ratio 2.33, so it stays.
            if (area < 0.06f || area > 0.78f) return@filter false
            val aspect = (rect.width() / rect.height()).let { if (it >= 1f) it else 1f / it }
            aspect <= 2.5f
        }

    private fun rectKey(rect: RectF): String =
        String.format("%.3f:%.3f:%.3f:%.3f", rect.left, rect.top, rect.right, rect.bottom)

    private fun unionArea(rects: List<RectF>): Double {
        if (rects.isEmpty()) return 0.0
        var minX = 1f
        var minY = 1f
        var maxX = 0f
        var maxY = 0f
        rects.forEach { rect ->
            minX = min(minX, rect.left)
            minY = min(minY, rect.top)
            maxX = max(maxX, rect.right)
            maxY = max(maxY, rect.bottom)
        }
        if (maxX <= minX || maxY <= minY) return 0.0
        return ((maxX - minX) * (maxY - minY)).toDouble().coerceIn(0.0, 1.0)
    }

    private fun brightRatio(
        bitmap: Bitmap,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): Double {
        val size = 64
        val scaled = Bitmap.createScaledBitmap(bitmap, size, size, false)
        val pixels = IntArray(size * size)
        scaled.getPixels(pixels, 0, size, 0, 0, size, size)
        if (scaled !== bitmap) scaled.recycle()

        val xStart = (left * size).toInt().coerceIn(0, size - 1)
        val yStart = (top * size).toInt().coerceIn(0, size - 1)
        val xEnd = (right * size).toInt().coerceIn(xStart + 1, size)
        val yEnd = (bottom * size).toInt().coerceIn(yStart + 1, size)
        var paper = 0
        var total = 0
        for (y in yStart until yEnd) {
            for (x in xStart until xEnd) {
                total++
                if (isPaperLikePixel(pixels[y * size + x])) {
                    paper++
                }
            }
        }
        return if (total == 0) 0.0 else paper.toDouble() / total
    }

    /** 亮度达标且 RGB 较平。 */
    private fun isPaperLikePixel(pixel: Int): Boolean {
        val r = Color.red(pixel) / 255.0
        val g = Color.green(pixel) / 255.0
        val b = Color.blue(pixel) / 255.0
        // Example: RGB 230, 230, 220 has luminance about 0.90 and a channel spread of about 0.04,
        // so it counts as paper.
        if (luminanceAt(pixel) < PAPER_LUMINANCE_THRESHOLD) return false
        val spread = max(r, max(g, b)) - min(r, min(g, b))
        return spread <= PAPER_MAX_CHROMA_SPREAD
    }

    private fun luminanceAt(pixel: Int): Double {
        val r = Color.red(pixel) / 255.0
        val g = Color.green(pixel) / 255.0
        val b = Color.blue(pixel) / 255.0
        // Weights are the Rec. 601 luma coefficients on channels scaled to 0..1.
        return 0.299 * r + 0.587 * g + 0.114 * b
    }

    private const val PAPER_LUMINANCE_THRESHOLD = 0.79
    private const val PAPER_MAX_CHROMA_SPREAD = 0.10
}
