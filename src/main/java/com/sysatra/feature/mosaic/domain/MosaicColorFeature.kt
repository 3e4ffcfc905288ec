/*
 * Builds a per-photo colour summary from RGBA8 pixels, compares two summaries, and stores them in
 * a fixed-size binary blob. make sends each pixel through hsvBucket, counts the buckets and
 * normalizes the 64 counts so they sum to 1. It also averages the RGB channels. colorDistance
 * combines bhattacharyyaDistance on the histograms with a weighted Euclidean distance between the
 * average colours. encodeBlob and decode share one layout: a version byte, then 67 little-endian
 * floats.
 */
package com.sysatra.feature.mosaic.domain

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Decoded color summary for one photo. Blob format (versioned):
 *
 *   byte 0        version = 1
 *   bytes 1-256   64 HSV-bucket weights ((hueBin * 4 + satBin) * 2 + valueBin), float32 LE
 *   bytes 257-268 overall RGB mean, 3 × float32 LE
 *
 * Returned by [MosaicColorFeature.decode] only for a recognised version with
 * the exact expected length.
 */
data class MosaicColorFeature(
    val histogram: FloatArray,
    val averageColor: Rgb,
) : Any() {
    /**
     * Per-channel mean; values produced by make lie in 0..1 because each byte is divided by 255.
     */
    data class Rgb(
        val r: Float,
        val g: Float,
        val b: Float
    ) : Any()

    /**
     * A data class would compare FloatArray by reference, so the histogram is compared by content
     * here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MosaicColorFeature) return false
        return histogram.contentEquals(other.histogram) && averageColor == other.averageColor
    }

    /**
     * Uses content hashing to stay consistent with equals, so equal features hash alike.
     */
    override fun hashCode(): Int = histogram.contentHashCode() * 31 + averageColor.hashCode()

    companion object {
        // encodeBlob writes this as byte 0, and decode rejects any blob whose first byte differs.
        private const val BLOB_VERSION: Byte = 1 // 0x01
        // Scales the RGB term in colorDistance: a mean-colour gap of 0.4 adds 0.2.
        const val AVERAGE_COLOR_WEIGHT: Float = 0.5f

        /**
         * Computes the normalized 64-bucket HSV histogram and the average color
         * from a decoded small-bitmap's RGBA8 pixel array. Returns null when the
         * pixel count is not positive, the array is too short, or the histogram
         * ends up empty.
         */
        fun make(
            rgbaPixels: ByteArray,
            pixelCount: Int
        ): MosaicColorFeature? {
            // Each pixel needs 4 bytes, so 10 pixels need at least 40; a shorter array or a
            // non-positive count yields null.
            return if (pixelCount <= 0 || rgbaPixels.size < pixelCount * 4) {
                null
            } else {
                val histogram = FloatArray(64)
                var sumR = 0f
                var sumG = 0f
                var sumB = 0f

                rgbaPixels.let {
                    var offset = 0
                    for (i in 0 until pixelCount) {
                        // The stride of 4 below skips the fourth (alpha) byte of each pixel, so
                        // alpha affects neither the histogram nor the mean.
                        val r = (it[offset].toInt() and 0xFF) / 255f
                        val g = (it[offset + 1].toInt() and 0xFF) / 255f
                        val b = (it[offset + 2].toInt() and 0xFF) / 255f
                        offset += 4

                        sumR += r
                        sumG += g
                        sumB += b

                        hsvBucket(r, g, b)?.let {
                            histogram[it] += 1f
                        }
                    }
                }

                // Normalization divides each count by the total: with 10 pixels and 4 of them in
                // bucket 7, bucket 7 becomes 0.4.
                val histogramTotal = histogram.sum()
                if (histogramTotal <= 0f) {
                    null
                } else {
                    for (i in histogram.indices) {
                        histogram[i] = histogram[i] / histogramTotal
                    }

                    // The means divide by pixelCount, so trailing bytes beyond pixelCount * 4 are
                    // ignored.
                    MosaicColorFeature(
                        histogram,
                        Rgb(
                            sumR / pixelCount,
                            sumG / pixelCount,
                            sumB / pixelCount
                        )
                    )
                }
            }
        }

        /**
         * Bucket index = (hueBin(8) * 4 + saturationBin(4)) * 2 + valueBin(2).
         * Near-gray pixels (chroma < 0.02) fall into hue and saturation bin 0.
         */
        fun hsvBucket(
            r: Float,
            g: Float,
            b: Float
        ): Int? {
            val maxValue = max(r, max(g, b))
            val minValue = min(r, min(g, b))
            val delta = maxValue - minValue
            // The split is strict: a max channel of exactly 0.5 still lands in value bin 0.
            val valueBin = if (maxValue > 0.5f) 1 else 0

            var hueBin = 0
            val saturationBin: Int
            // Below this chroma, hue is unstable, so the pixel keeps hue bin 0 and saturation bin
            // 0; mid gray (0.5,0.5,0.5) gives bucket 0.
            if (delta < 0.02f) {
                saturationBin = 0
            } else {
                val saturation = delta / maxValue
                // Branches are tried in order, so a tie for max goes to red first: (1,1,0) takes
                // the red branch with hue 1, hue bin 1.
                val hue = when (maxValue) {
                    r -> {
                        val shifted = (g - b) / delta
                        // Wraps negative results into 0..6: (1,0,0.5) gives shifted -0.5, which
                        // becomes 5.5.
                        shifted - 6f * floor(shifted / 6f)
                    }

                    g -> 2f + (b - r) / delta
                    else -> 4f + (r - g) / delta
                }

                // The hue is scaled from 0..6 to 8 bins: hue 4 (pure blue) gives floor(5.33) = 5;
                // min keeps the index at 7 if hue rounds up to 6.
                hueBin =
                    min(
                        floor(
                            ((if (hue < 0f) {
                                hue + 6f
                            } else {
                                hue
                            }) / 6f * 8f).toDouble()
                        ).toInt(),
                        7
                    )

                // Full saturation gives floor(4) = 4, which is clamped to 3.
                saturationBin = min(floor((4f * saturation).toDouble()).toInt(), 3)
            }

            // Pure red (1,0,0) has hue bin 0, saturation bin 3 and value bin 1, giving (0*4+3)*2+1
            // = 7; pure blue gives 47.
            return (hueBin * 4 + saturationBin) * 2 + valueBin
        }

        /**
         * Bhattacharyya distance between two histograms.
         * Formula: -ln(sum(sqrt(p[i] * q[i])))
         * Returns Float.MAX_VALUE when the histograms differ in size, are empty,
         * or do not overlap.
         */
        fun bhattacharyyaDistance(
            lhs: FloatArray,
            rhs: FloatArray
        ): Float {
            if (lhs.size != rhs.size || lhs.isEmpty()) return Float.MAX_VALUE
            var bc = 0f
            for (i in lhs.indices) {
                bc += sqrt(lhs[i] * rhs[i])
            }
            // Two identical normalized histograms give bc = 1 and a distance of 0; with no shared
            // bucket, bc is 0 and MAX_VALUE is returned.
            return if (bc <= 0f) Float.MAX_VALUE else -ln(bc)
        }

        /**
         * Combined color distance = Bhattacharyya + 0.5 * averageColorDistance.
         * averageColorDistance is Euclidean RGB distance between the two feature averageColors.
         */
        fun colorDistance(
            lhs: MosaicColorFeature,
            rhs: MosaicColorFeature
        ): Float {
            val bc = bhattacharyyaDistance(lhs.histogram, rhs.histogram)
            val dr = lhs.averageColor.r - rhs.averageColor.r
            val dg = lhs.averageColor.g - rhs.averageColor.g
            val db = lhs.averageColor.b - rhs.averageColor.b
            val avgColorDistance = sqrt(dr * dr + dg * dg + db * db)
            // Example: equal histograms, with means (1,0,0) and (0,0,0), give 0 + 0.5 * 1 = 0.5. A
            // MAX_VALUE histogram term stays at MAX_VALUE after the small addition.
            return bc + AVERAGE_COLOR_WEIGHT * avgColorDistance
        }

        /** Returns null for unknown version or invalid length. */
        fun decode(blob: ByteArray): MosaicColorFeature? {
            // The emptiness check has to come first so that reading blob[0] cannot go out of
            // bounds.
            return if (blob.isEmpty()) {
                null
            } else if (blob[0] != BLOB_VERSION) {
                null
            } else {
                // 1 version byte + 64 × 4 histogram bytes + 3 × 4 colour bytes = 269.
                val expectedLength = 269

                if (blob.size != expectedLength) {
                    null
                } else {
                    // Wrapping with offset 1 starts reading just past the version byte.
                    val buffer =
                        ByteBuffer
                            .wrap(blob, 1, blob.size - 1)
                            .order(ByteOrder.LITTLE_ENDIAN)

                    // 64 histogram weights followed by the r, g, b means; they are read in that
                    // order to match encodeBlob.
                    val floats = FloatArray(67)

                    floats.let {
                        for (index in floats.indices) {
                            it[index] = buffer.float
                        }

                        MosaicColorFeature(
                            it.copyOfRange(0, 64),
                            Rgb(it[64], it[65], it[66])
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns null unless the histogram has exactly 64 bins, since decode accepts only that
     * length.
     */
    fun encodeBlob(): ByteArray? =
        if (histogram.size == 64) {
            val buffer =
                ByteBuffer
                    .allocate(269)
                    .order(ByteOrder.LITTLE_ENDIAN)

            buffer.put(BLOB_VERSION)
            for (weight in histogram) buffer.putFloat(weight)
            buffer.putFloat(averageColor.r)
            buffer.putFloat(averageColor.g)
            buffer.putFloat(averageColor.b)
            // Every one of the 269 allocated bytes has been written, so the backing array is the
            // whole blob.
            buffer.array()
        } else {
            null
        }
}
