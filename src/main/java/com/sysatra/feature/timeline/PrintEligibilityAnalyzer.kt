/*
 * Scores photo sharpness by shrinking the bitmap to a square grid, turning each pixel into
 * luminance, applying a four-neighbour Laplacian and taking the variance of the results; isBlurry
 * compares that score with the fixed threshold.
 */
package com.sysatra.feature.timeline

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Lightweight on-device sharpness check (Laplacian variance on downscaled bitmap).
 */
object PrintEligibilityAnalyzer {

    /** Below this variance, the photo is treated as blurry (not recommended for print). */
    const val BLUR_VARIANCE_THRESHOLD = 80.0

    fun isBlurry(bitmap: Bitmap): Boolean =
        laplacianVariance(bitmap) < BLUR_VARIANCE_THRESHOLD

    fun laplacianVariance(bitmap: Bitmap, sampleSize: Int = 64): Double {
        // Aspect ratio is discarded, so the result is always sampleSize by sampleSize pixels.
        val scaled = Bitmap.createScaledBitmap(bitmap, sampleSize, sampleSize, true)
        val gray = IntArray(sampleSize * sampleSize)
        scaled.getPixels(gray, 0, sampleSize, 0, 0, sampleSize, sampleSize)
        // The scaled copy is recycled only when it is a new object, so the caller's bitmap stays
        // usable.
        if (scaled !== bitmap) scaled.recycle()

        val values = DoubleArray(gray.size)
        for (y in 1 until sampleSize - 1) {
            for (x in 1 until sampleSize - 1) {
                val i = y * sampleSize + x
                fun lum(j: Int): Int {
                    val c = gray[j]
                    val r = Color.red(c)
                    val g = Color.green(c)
                    val b = Color.blue(c)
                    return (0.299 * r + 0.587 * g + 0.114 * b).toInt()
                }
                val laplacian = 4 * lum(i) -
                    lum(i - 1) -
                    lum(i + 1) -
                    lum(i - sampleSize) -
                    lum(i + sampleSize)
                values[i] = laplacian.toDouble()
            }
        }
        // Border cells stay 0.0 and are dropped here, as are interior pixels whose Laplacian is
        // exactly zero; a uniform image leaves nothing and returns 0.0, which isBlurry treats as
        // blurry.
        val nonZero = values.filter { it != 0.0 }
        if (nonZero.isEmpty()) return 0.0
        val mean = nonZero.average()
        return nonZero.map { (it - mean) * (it - mean) }.average()
    }
}
