/*
 * Scores whether an image looks like a device screenshot by looking for top and bottom screen
 * chrome, from pixels, from OCR text, or from both. The pixel path shrinks the bitmap to a 128×128
 * luminance grid and compares edge bands with the rows just inside them. The OCR path looks for a
 * clock-like time and for evenly spaced text boxes. Pixel and OCR scores can be blended by
 * mergeScores, and each path ends in composeScreenLike. No state is shared between calls.
 */
package com.sysatra.feature.timeline.classifier

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Best-effort top/bottom screen chrome hints from pixel bands and/or OCR text layout.
 *
 * - [pixelBandScores]: row-based uniformity (status bars, gesture/nav rows).
 * - [ocrTopScore]: clock/time patterns and icon-row heuristics; [ocrBottomScore]: even horizontal
 *   spacing of text boxes suggests a bottom nav bar.
 *
 * All thresholds are constants on this object.
 */
object UIChromeAnalyzer {
    /** Fraction of image height taken as the top/bottom band. */
    private const val BAND_FRACTION = 0.08

    /** Fraction of rows at the very bottom checked for a dark strip. */
    private const val LETTERBOX_FRACTION = 0.03

    /** Minimum [Scores.topChromeScore] treated as a strong top chrome signal. */
    const val TOP_STRONG_THRESHOLD = 0.65

    /** Minimum [Scores.bottomChromeScore] treated as a strong bottom chrome signal. */
    const val BOTTOM_STRONG_THRESHOLD = 0.60

    /** Medium threshold for [Scores.screenLikeScore]. */
    const val SCREEN_LIKE_MEDIUM_THRESHOLD = 0.72

    /** Threshold for the cheap pixel-only scores. */
    const val CHEAP_PIXEL_THRESHOLD = 0.70

    data class Scores(
        val topChromeScore: Double,
        val bottomChromeScore: Double,
        /** Combined score, see [composeScreenLike]. */
        val screenLikeScore: Double,
    )

    /**
     * The lookarounds reject longer digit runs, so "9:41" matches but "123:456" does not.
     */
    private val TIME_PATTERN = Regex("(?<!\\d)\\d{1,2}:\\d{2}(?!\\d)")

    fun pixelBandScores(bitmap: Bitmap): Pair<Double, Double> {
        val grid = downsampleLuminance(bitmap, sampleSize = 128) ?: return 0.0 to 0.0
        /**
         * On the 128-row grid this gives 10 band rows (10.24 truncated) and 3 letterbox rows (3.84
         * truncated).
         */
        val bandRows = max(1, (128 * BAND_FRACTION).toInt())
        val innerRows = max(1, (128 * LETTERBOX_FRACTION).toInt())

        fun rowStats(rows: IntRange): RowStats {
            val values = rows.flatMap { y ->
                (0 until 128).map { x -> grid[y * 128 + x] }
            }
            if (values.isEmpty()) return RowStats(0.0, 0.0)
            val mean = values.average()
            val variance = values.map { (it - mean) * (it - mean) }.average()
            return RowStats(mean, variance)
        }

        /**
         * A flat band whose brightness differs from the next 10 rows in is what raises the top
         * score.
         */
        val topStats = rowStats(0 until bandRows)
        val topInside = rowStats(bandRows until bandRows * 2)
        val topVariance = topStats.variance
        val topDifference = abs(topStats.mean - topInside.mean)
        /**
         * Example: variance 0.0225 gives (1 − 0.5)·0.55 = 0.275, and a mean difference of at least
         * 0.14 adds the full 0.45, for 0.725.
         */
        val topScore = min(
            1.0,
            max(0.0, 1.0 - topVariance / 0.045) * 0.55 +
                min(1.0, topDifference / 0.14) * 0.45,
        )

        val bottomBandStart = 128 - bandRows
        val bottomStats = rowStats(bottomBandStart until 128)
        val bottomInside = rowStats((bottomBandStart - bandRows) until bottomBandStart)
        val bottomDifference = abs(bottomStats.mean - bottomInside.mean)
        val bottomTransition = min(
            1.0,
            bottomDifference / 0.16,
        )
        /**
         * This is the fraction of the last 3 rows darker than 0.12 luminance. It adds its 0.45
         * only when at least 85% of those pixels are dark.
         */
        val darkOrEdge = (128 - innerRows until 128).toList().flatMap { y ->
            (0 until 128).map { x -> grid[y * 128 + x] }
            }.let { values ->
            if (values.isEmpty()) 0.0
            else values.count { it < 0.12 }.toDouble() / values.size
        }
        /**
         * Example: a mean difference of 0.08 gives transition 0.5, so 0.275; with a dark strip the
         * score is 0.725.
         */
        val bottomScore = min(
            1.0,
            bottomTransition * 0.55 + (if (darkOrEdge >= 0.85) 1.0 else 0.0) * 0.45,
        )
        return topScore to bottomScore
    }

    fun scoresFromPixelsOnly(bitmap: Bitmap): Scores {
        val (top, bottom) = pixelBandScores(bitmap)
        return Scores(top, bottom, composeScreenLike(top, bottom))
    }

    fun ocrTopScore(texts: List<String>): Double {
        // Example: ["9:41", "LTE"] scores 0.62 + 0.38 = 1.0, while a single text with no time
        // scores 0.35·0.38 ≈ 0.13.
        val timePresent = if (texts.any { TIME_PATTERN.containsMatchIn(it) }) 1.0 else 0.0
        val cluster = topIconClusterScore(texts.size)
        return min(1.0, timePresent * 0.62 + cluster * 0.38)
    }

    fun ocrBottomScore(
        textCount: Int,
        centerXs: List<Float>,
    ): Double {
        // textCount and centerXs are checked separately, and each must reach 3.
        if (textCount < 3) return 0.0
        val sorted = centerXs.sorted()
        if (sorted.size < 3) return 0.0
        val gaps = (1 until sorted.size).map { sorted[it] - sorted[it - 1] }
        val mean = gaps.average()
        // Mean gaps this small mean the boxes are stacked rather than spread across a row.
        if (mean <= 0.01) return 0.0
        val variance = gaps.map { (it - mean) * (it - mean) }.average()
        val std = sqrt(variance)
        // The coefficient of variation of the gaps gives evenScore 1.0 below 0.25, 0.5 at 0.5, and
        // 0 from 0.75 upward.
        val cv = std / mean
        val evenScore = when {
            cv < 0.25 -> 1.0
            else -> max(0.0, 1.0 - (cv - 0.25) / 0.50)
        }
        // Count saturates at 5 boxes. Example: three perfectly even boxes score 0.7 + 0.6·0.3 =
        // 0.88.
        val countScore = min(1.0, textCount / 5.0)
        return min(1.0, evenScore * 0.7 + countScore * 0.3)
    }

    /**
     * Merges pixel-band estimates with OCR-derived scores, weighting OCR more heavily.
     */
    fun mergeScores(
        pixelTop: Double,
        pixelBottom: Double,
        topOcr: Double,
        bottomOcr: Double,
    ): Scores {
        // Example: pixelTop 0.5 and topOcr 1.0 give 0.175 + 0.65 = 0.825.
        val top = min(1.0, pixelTop * 0.35 + topOcr * 0.65)
        val bottom = min(1.0, pixelBottom * 0.30 + bottomOcr * 0.70)
        return Scores(top, bottom, composeScreenLike(top, bottom))
    }

    /** screenLikeScore — weighted blend of the stronger (0.55) and weaker (0.45) chrome score, capped at 1. */
    fun composeScreenLike(top: Double, bottom: Double): Double {
        // Example: top 0.8 and bottom 0.4 give 0.44 + 0.18 = 0.62. The weights sum to 1, so the
        // cap matters only for inputs above 1.
        val mixed = max(top, bottom) * 0.55 + min(top, bottom) * 0.45
        return min(1.0, mixed)
    }

    fun cropTopBand(bitmap: Bitmap): Bitmap {
        val h = bitmap.height
        // This uses the same fraction as the pixel scoring, but at full resolution: a
        // 2400-pixel-tall image yields a 192-row band.
        val band = max(1, (h * BAND_FRACTION).toInt())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, band)
    }

    fun cropBottomBand(bitmap: Bitmap): Bitmap {
        val h = bitmap.height
        val band = max(1, (h * BAND_FRACTION).toInt())
        val top = h - band
        return Bitmap.createBitmap(bitmap, 0, top, bitmap.width, band)
    }

    private data class RowStats(val mean: Double, val variance: Double)

    /**
     * Two or more OCR texts are read as a row of status items.
     */
    private fun topIconClusterScore(texts: Int): Double =
        when {
            texts >= 2 -> 1.0
            texts == 1 -> 0.35
            else -> 0.0
        }

    private fun downsampleLuminance(bitmap: Bitmap, sampleSize: Int): DoubleArray? {
        // With filter set to false, scaling picks nearest pixels, and the aspect ratio is
        // discarded in favor of a square grid.
        val scaled = Bitmap.createScaledBitmap(bitmap, sampleSize, sampleSize, false)
        val pixels = IntArray(sampleSize * sampleSize)
        scaled.getPixels(pixels, 0, sampleSize, 0, 0, sampleSize, sampleSize)
        // The scaled bitmap is recycled only when it is a separate object from the caller's
        // bitmap.
        if (scaled != bitmap) scaled.recycle()
        // Rec. 601 weights map each pixel to a luminance from 0 to 1.
        return DoubleArray(pixels.size) { idx ->
            val p = pixels[idx]
            (Color.red(p) / 255.0 * 0.299) +
                (Color.green(p) / 255.0 * 0.587) +
                (Color.blue(p) / 255.0 * 0.114)
        }
    }
}
